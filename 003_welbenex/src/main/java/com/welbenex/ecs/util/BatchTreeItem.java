package com.welbenex.ecs.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a {@link BatchTree}: a text per column of the tree, data (one object, and more by
 * key), a checked flag, and child items. A new item is added as the last child of its parent.
 */
public class BatchTreeItem extends BatchTree
{
  private final BatchTreeItem _parent;
  private final String[]      _text;
  private Object              _data;
  private Map<String, Object> _keyedData;
  private boolean             _checked;

  public BatchTreeItem(BatchTree parent)
  {
    super(parent._columns);
    // A plain tree as parent makes this a top-level item.
    _parent = parent instanceof BatchTreeItem ? (BatchTreeItem) parent : null;
    // At least one slot even when the tree has zero columns, so getText() and setText() on column
    // 0 always have a cell.
    _text = new String[Math.max(1, parent._columns)];
    // Every cell starts as "", so getText never returns null.
    java.util.Arrays.fill(_text, "");
    parent._children.add(this);
  }

  public BatchTreeItem(BatchTreeItem parent)
  {
    this((BatchTree) parent);
  }

  public String getText()
  {
    return getText(0);
  }

  public String getText(int column)
  {
    return column < _text.length ? _text[column] : "";
  }

  public void setText(String text)
  {
    setText(0, text);
  }

  public void setText(int column, String text)
  {
    // Writes past the last column are dropped; a null text is stored as "".
    if (column < _text.length)
      _text[column] = text == null ? "" : text;
  }

  public Object getData()
  {
    return _data;
  }

  public void setData(Object data)
  {
    _data = data;
  }

  public Object getData(String key)
  {
    return _keyedData == null ? null : _keyedData.get(key);
  }

  public void setData(String key, Object data)
  {
    if (_keyedData == null)
      _keyedData = new HashMap<String, Object>();
    _keyedData.put(key, data);
  }

  public boolean getChecked()
  {
    return _checked;
  }

  public void setChecked(boolean checked)
  {
    _checked = checked;
  }

  /** The item this one is a child of; null for a top-level item. */
  public BatchTreeItem getParentItem()
  {
    return _parent;
  }
}
