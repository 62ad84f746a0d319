/*
 * Stand-in for the identity service's photo download (host program code, not rebuilt here): it
 * keeps no photos.
 */
package com.zoho.photo.servlet;

import com.zoho.accounts.PhotoUtil;

public class DownloadPhoto {

    public static byte[] download(PhotoUtil.PhotoRequestInfo request) {
        return null;
    }
}
