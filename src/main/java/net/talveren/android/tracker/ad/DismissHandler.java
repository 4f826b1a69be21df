/*
 * Marker interface with no members, implemented by DismissHandlerImpl.
 */
package net.talveren.android.tracker.ad;

interface DismissHandler
{
}
