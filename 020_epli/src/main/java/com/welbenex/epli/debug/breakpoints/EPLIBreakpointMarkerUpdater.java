package com.welbenex.epli.debug.breakpoints;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.Position;
import org.eclipse.ui.texteditor.IMarkerUpdater;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * A class for updating the character start, character end and line number attribute of epli line breakpoint markers.
 */
public class EPLIBreakpointMarkerUpdater implements IMarkerUpdater
{

   /**
    * Marker attributes this updater keeps in step with edits to the document.
    */
   private static final String[] ATTRIBUTES = { IMarker.CHAR_START, IMarker.CHAR_END, IMarker.LINE_NUMBER };

   public String[] getAttribute()
   {
      return ATTRIBUTES;
   }


   public String getMarkerType()
   {
      return "com.welbenex.epli.ui.commonEPLILineBreakpointMarker"; //$NON-NLS-1$
   }


   public boolean updateMarker(IMarker marker, IDocument document, Position position)
   {
      // Returning false deletes the marker, so only a deleted position removes the breakpoint.
      if (position == null) // nothing to update from
         return true;
      if (position.isDeleted()) // the breakpoint has been deleted
         return false;

      int start = position.getOffset();

      // Markers without a line number are left unchanged. Document lines are 0-based and marker
      // lines are 1-based: offset in document line 4 gives marker line 5.
      int lineNumber = MarkerUtilities.getLineNumber(marker);
      if (lineNumber != -1)
      {
         try
         {
            int newLineNumber = document.getLineOfOffset(start) + 1;
            if (newLineNumber != lineNumber)
            {
               MarkerUtilities.setLineNumber(marker, newLineNumber);
            }
         }
         catch (BadLocationException e)
         {
            // The marker keeps its line number.
         }
      }
      return true;
   }

}
