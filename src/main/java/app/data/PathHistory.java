/*
 * Keeps movie directory paths in an ordered list with the most recent first. updatePathHistory
 * reads the current movie directory from AppSettings, appends it when new and moves it to the
 * front, and removeDuplicatePaths drops repeats while keeping entries that match the current path.
 * The static helpers compare paths with an optional trailing slash and add, remove or strip
 * prefixes.
 */
package app.data;

import android.content.Context;

import app.enigma2.AppSettings;
import app.util.MessageUtils;

import java.util.ArrayList;

public class PathHistory {

    public final ArrayList<String> pathHistory = new ArrayList<String>();

    public ArrayList<String> getPathHistory() {
        return pathHistory;
    }


        /**
         * Adds the current movie path to the known paths if it is missing,
         * and moves it to the top of the list.
         *
         * @param c
         */
        public void updatePathHistory(Context c) {
            // Read fresh from AppSettings; appended only when no stored entry matches it under
            // samePath and neither the dreambox nor the autoUpdateEnabled flag is set.
            String currentPath = AppSettings.getInstanceWithContext(c).getMovieDir(false);

            boolean alreadyKnown = false;

            for (String path : pathHistory) {
                if (samePath(currentPath, path)) {
                    alreadyKnown = true;
                    break;
                }
            }

            if (!alreadyKnown && !AppSettings.getInstanceWithContext(c).dreambox && !AppSettings.getInstanceWithContext(c).autoUpdateEnabled)
                pathHistory.add(currentPath);

            /*
             * Currently, just put current path to the top of the list
             */
            int idx = 0; //No need to check the top
            // Moves the first match after index 0 to the front, keeping its stored spelling: [x,
            // y] with current y becomes [y, x], and a path just appended is moved up the same way.
            int mostRecent = -1;
            for (String path : pathHistory) {
                if (idx != 0 && samePath(path, currentPath)) {
                    mostRecent = idx;
                    break;
                }
                idx++;
            }

            if (mostRecent > 0) {
                String valToMove = pathHistory.get(mostRecent);
                pathHistory.remove(mostRecent);
                pathHistory.add(0, valToMove);
            }
        }

        public void removeDuplicatePaths(Context c) {
            final String currentPath = AppSettings.getInstanceWithContext(c).getMovieDir(false);

            // Walks backwards so removals do not shift unvisited indexes; an entry is dropped
            // while another trimmed entry matches it, so for [a, a/, b] index 1 goes and the
            // earliest copy stays, and entries matching the current path are kept even when
            // repeated.
            for (int i = pathHistory.size() - 1; i >= 0; i--) {
                String current = pathHistory.get(i).trim();

                int occurrences = 0;
                for (String haystack : pathHistory) {
                    if (samePathIgnoreSlash(haystack.trim(), current)) {
                        occurrences++;
                    }
                }

                if (occurrences > 1 && !samePath(currentPath, current)) {
                    pathHistory.remove(i);
                }
            }
        }

        /**
         * Compares two paths, ignoring a missing trailing slash
         *
         * @param a
         * @param b
         * @return
         */
        public static boolean samePath(final String a, final String b) {
            if (a == null && b == null)
                return true;

            if (a == null)
                return false;

            if (b == null)
                return false;

            // A missing trailing slash is added to both sides before an exact, case-sensitive
            // comparison, so "/movie" equals "/movie/" but not "/Movie/"; two nulls count as
            // equal.
            String a1 = a.endsWith("/") ? a : MessageUtils.concatStrings(a, "/");
            String b1 = b.endsWith("/") ? b : MessageUtils.concatStrings(b, "/");

            return a1.equals(b1);
        }

        public static boolean samePathIgnoreSlash(final String a, final String b) {
            if (a == null && b == null)
                return true;

            if (a == null)
                return false;

            if (b == null)
                return false;

            String a1 = a.endsWith("/") ? a : MessageUtils.concatStrings(a, "/");
            String b1 = b.endsWith("/") ? b : MessageUtils.concatStrings(b, "/");

            return a1.equals(b1);
        }

    public static String stripPrefix(final String input, final String defaultPrefix, final String prefix) {

        // Input and defaultPrefix must be non-null, and a null prefix falls back to defaultPrefix.
        // replace removes every occurrence, not just the leading one: "/a/b/a/c" with "/a/" gives
        // "bc".
        if(input.startsWith(defaultPrefix))
            return input.replace(defaultPrefix, "");

        else {
            String filteredPrefix = prefix;
            if (filteredPrefix == null)
                filteredPrefix = defaultPrefix;

            if(input.startsWith(filteredPrefix))
                return input.replace(filteredPrefix, "");
        }

        return input;
    }

    public static String withTrailingSlash(final String path, final boolean trailingRequired) {
        // Adds or drops exactly one trailing slash: "/hdd/" with false gives "/hdd", and "/hdd"
        // with true gives "/hdd/".
        if(trailingRequired && ! path.endsWith("/")){
            //Add trailing slash
            return MessageUtils.concatStrings(path, "/");
        }
        else if(! trailingRequired && path.endsWith("/")){
            //Remove slash
            return path.substring(0, path.length() -1);
        }
        return path;
    }
}
