/*
 * Holds one file-section entry of an SMAP mapping: a numeric file id, its file name and,
 * optionally, an absolute path, all fixed at construction and only read through getters.
 */
package com.welbenex.epli.debug.smap;

public class EPLISmapFileSectionEntry
{
    private int     fileId;
    private String  filename;
    private String  absolutePath;

    /**
     * Constructor
     */
    public EPLISmapFileSectionEntry(int fileId, String filename)
    {
        // Entries built without a path report null from getAbsolutePath.
        this(fileId, filename, null);
    };

    /**
     * Constructor
     */
    public EPLISmapFileSectionEntry(int fileId, String filename, String absolutePath)
    {
        this.fileId = fileId;
        this.filename = filename;
        this.absolutePath = absolutePath;
    };

    /**
     * @return the fileId
     */
    public int getFileId()
    {
        return fileId;
    }

    /**
     * @return the filename
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * @return the absolutePath
     */
    public String getAbsolutePath()
    {
        return absolutePath;
    }
}
