/*
 * Marker interface with no members, implemented by ShowHandlerImpl.
 */
package net.talveren.android.tracker.ad;

interface ShowHandler
{
}
