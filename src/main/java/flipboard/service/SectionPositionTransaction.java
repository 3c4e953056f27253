/*
 * Runs inside the sections-table transaction: for each section the runnable holds, it writes that
 * section's in-memory position into the pos column of the row with its id, and logs each update
 * that matched a row.
 */
package flipboard.service;

import android.content.ContentValues;

import java.util.List;

class SectionPositionTransaction extends DatabaseHandler
{
	final SectionPositionRunnable runnable;
	
	SectionPositionTransaction(SectionPositionRunnable r)
	{
		runnable = r;
	}
	
	@Override
	public void run()
	{
		String[] sectionId = new String[1];

		for (Section s : (List<Section>) runnable.sections)
		{
			sectionId[0] = String.valueOf(s.getId());
			ContentValues cv = new ContentValues();
			cv.put("pos", s.getPosition());

			if (update(cv, "id = ?", sectionId))
			{
				UserSessionManager.log.info("set db section pos: %s: %d ", s.getTitle(), s.getPosition());
			}
		}
	}
}
