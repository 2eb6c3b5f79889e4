/*
 * Holds the top-level BatchTreeItem nodes of a tree with a column count, gives array, index and
 * count access to them, and prints the whole tree depth-first.
 */
package com.welbenex.ecs.util;

import java.util.ArrayList;

/**
 * The BatchTree objects are used to hold "virtual" representations of various
 * file structures as a tree of BatchTreeItem objects.
 */
public class BatchTree
{
  /**
   * Shared empty result, so getItems never returns null.
   */
  static BatchTreeItem[]          EMPTY_ARRAY = new BatchTreeItem[0];
  
  protected ArrayList<BatchTreeItem>          
                                  _children   = new ArrayList<BatchTreeItem>();
  protected int                     _columns    = 0;
  
  public BatchTree(int cols)
  {
    _columns = cols;
  }
  public BatchTreeItem[] getItems()
  {
    if (_children.size() > 0 ) {
      // Returns a new array, so callers can't change the child list through it.
      return _children.toArray( new BatchTreeItem[_children.size()]);
    }
    return EMPTY_ARRAY;
  }
  public BatchTreeItem getItem(int idx) {
	return _children.get(idx);
  }
  
  public int getItemCount() {
	  return _children.size();
  }
  public void outputTree() {
	  for(BatchTreeItem itm : _children) {
		  recursivePrint(itm, "");
	  }
  }
  /**
   * Prints text columns 0, 1 and 2 joined by ::, then each child four spaces deeper.
   */
  private void recursivePrint(BatchTreeItem bti, String indent) {
	  System.out.println(indent +bti.getText(0)+"::"+bti.getText(1)+ "::"+bti.getText(2));
	  for(BatchTreeItem itm : bti.getItems()) {
		  recursivePrint(itm, indent+"    ");
	  }
  }
}
