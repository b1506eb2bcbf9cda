package com.brirovio.apps.foodz.utils;

/**
 * Held by some adapters; their images are loaded through Volley and Helper instead.
 */
public class ImageDownloader {

    public ImageDownloader() {
    }
}
