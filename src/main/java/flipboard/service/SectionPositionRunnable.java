/*
 * Deferred task, scheduled by updateSectionPositions, that writes moved sections' positions
 * through SectionPositionTransaction in a sections-table database transaction.
 */
package flipboard.service;

import java.util.List;

class SectionPositionRunnable implements Runnable
{
	final UserSessionManager owner;
	final List sections;
	
	SectionPositionRunnable(UserSessionManager u, List positionSections)
	{
		owner = u;
		sections = positionSections;
	}

	@Override
	public void run() {
		owner.app.runDbTransaction("sections", true, new SectionPositionTransaction(this));
	}
}
