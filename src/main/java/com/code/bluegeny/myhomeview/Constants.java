package com.code.bluegeny.myhomeview;

/** Fixed names of the newer version's screens. */
public class Constants {
    /** The folder under Movies that Drive videos are downloaded into. */
    public static String downloadFolder = "SeeCiTV_Download";
}
