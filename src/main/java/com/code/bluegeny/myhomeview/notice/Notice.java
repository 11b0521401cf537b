/*
 * Plain data holder for one notice: id, date, title and content.
 */
package com.code.bluegeny.myhomeview.notice;

public class Notice
{
    public String id;
    public String date;
    public String title;
    public String content;
}
