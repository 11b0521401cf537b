package gdrive;

import java.util.Date;

/** One day of the Drive file list's day strip: its midnight, and whether it is the chosen one. */
public class DayItem {
    public Date date;
    public boolean selected;
}
