/*
 * Groups integer codes for mark kinds, sort orders and dialog ids. Values are distinct within each
 * group but repeat across groups, so a code means something only alongside its group.
 */
package com.md.videomarks;

public class Consts {
    public static final int MARK_TYPE_FOLDER_FAVORITES = 0;
    public static final int MARK_TYPE_FOLDER_AUTHORS = 1;
    public static final int MARK_TYPE_FOLDER = 2;
    public static final int MARK_TYPE_VIDEO = 3;
    public static final int MARK_TYPE_AUTHOR = 4;

    public static final int SORT_BY_DATE_ASK = 0;
    public static final int SORT_BY_DATE_DESK = 1;
    public static final int SORT_BY_NAME = 2;
    public static final int SORT_BY_AUTHOR_NAME = 3;


    public static final int DIALOG_ADD_FOLDER = 1;
    public static final int DIALOG_ADD_MARK = 2;
    public static final int DIALOG_EDIT_MARK = 3;
}
