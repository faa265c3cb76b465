/*
 * Recent-changes position that round-trips through a string for saved status.
 */
package org.zennono.hoop;

public interface RecentChanges
{
	public String toString();
	public void fromString(String pSource);
}
