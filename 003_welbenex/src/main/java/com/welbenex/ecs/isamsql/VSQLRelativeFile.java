package com.welbenex.ecs.isamsql;

/**
 * The file class RecordFile picks for a "VSQL:" name: the same SQL-table file as a "VDB:" name,
 * kept by {@link VDB}.
 */
public class VSQLRelativeFile extends VDBRelativeFile {
}
