/*
 * Serves local file paths as a video source: either one path or a list from the caller, such as
 * the sorted directory listing from getVideoList. Lengths start empty and are filled only through
 * updateVideoLength. Headers stay an empty map.
 */
package com.qihoo.qplayer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LocalVideoSource implements IVideoSource {

    private List<String> mUrlList;
    private List<Integer> mLengthList;
    private Map<String, String> mHeaders;

    public LocalVideoSource(String path) {
        mUrlList = new ArrayList<String>();
        mUrlList.add(path);
        mLengthList = new ArrayList<Integer>(0);
        mHeaders = new HashMap<String, String>();
    }
    
    /**
     * Keeps the given list itself, not a copy, so later changes by the caller show through
     * getUrls.
     */
    public LocalVideoSource(List<String> list) {
        mUrlList = list;
        mLengthList = new ArrayList<Integer>(0);
        mHeaders = new HashMap<String, String>();
    }

    /**
     * Rejects the entries "." and ".." and any file named finish.txt. Every other name is
     * accepted, subdirectories included.
     */
    public static FilenameFilter sFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String filename) {
            if (".".equals(filename) || "..".equals(filename) || "finish.txt".equals(filename)) {
                return false;
            }
            return true;
        }
    };

    /**
     * A directory gives the full paths of its filtered entries. Anything else, including a missing
     * path, gives a list holding just path.
     */
    public static ArrayList<String> getVideoList(String path) {

        ArrayList<String> list = new ArrayList<String>();
        
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            // list gives bare names, so each one is joined to path below.
            String[] fileNames = file.list(sFilter);
            for (String videoName : fileNames) {
                list.add(path + File.separator + videoName);
            }
            // Sorts the full paths as strings. For example, part10 comes before part2, because the
            // order is not numeric.
            Collections.sort(list);
        }else {
            list.add(path);
        }
        return list;

    }

    @Override
    public List<String> getUrls() {
        return mUrlList;
    }

    @Override
    public List<Integer> getVideoLength() {
        return mLengthList;
    }

    @Override
    public Map<String, String> getHeader() {
        return mHeaders;
    }

    @Override
    public void updateVideoLength(List<Integer> length) {
        if (length == null) {
            return;
        }
        mLengthList.clear();
        mLengthList.addAll(length);
    }

}
