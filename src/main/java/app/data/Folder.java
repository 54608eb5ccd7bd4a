/*
 * A folder node with a normalised path, a depth, an expanded flag and a child list;
 * flattenChildren collects the leaf entries beneath a given root.
 */
package app.data;

import app.util.MessageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder path with its child folders
 */
public class Folder {

    /**
     * Backslashes become slashes, so "C:\media\films" is stored as "C:/media/films/"; getName
     * relies on the final slash.
     */
    public Folder(String path, final int depth, boolean expanded) {
        //Path always needs a trailing slash
        path = path.replace("\\", "/");

        if(!path.endsWith("/")) {
            path = MessageUtils.concatStrings(path, "/");
        }

        this.path = path;

        this.depth = depth;
        this.expanded = expanded;
    }

    public List<Folder> children = new ArrayList();

    public String path;

    public boolean folder;

    public final int depth;
    public boolean expanded;

    public String getPath() {
        return path;
    }
    
    /**
     * "C:/media/films/" gives "films"; "/" gives an empty string.
     */
    public String getName() {
        String name = path.substring(0, path.length() - 1);

        if(name.contains("/"))
            name = name.substring(name.lastIndexOf("/") + 1);

        return name;
    }
    
    /**
     * Descends into entries flagged as folders and returns only unflagged ones; it walks the given
     * root, not this instance.
     */
    public List<Folder> flattenChildren(Folder root) {
        List<Folder> result = new ArrayList();

        for(Folder child : root.children){
            if(!child.folder)
                result.add(child);
            else{
                result.addAll(flattenChildren(child));
            }
        }

        return result;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isFolder() {
        return folder;
    }
}
