/*
 * Parses M3U and extended M3U playlists into MediaInfo entries, one for each media line. parse
 * reads the stream line by line and hands each line to parseLine, which works through shared
 * fields: currentEntry holds the metadata of a pending #EXTINF line until the next media line adds
 * it to entries, and epgUrl keeps the guide URL from an #EXTM3U header. After reading, parse drops
 * entries whose location is blank or does not start with "http" or "rt", numbers the nameless ones
 * and gives the header guide URL to one entry. New entries take their default name and channelId
 * from the predecessor and their fallback label from the caller.
 */
package app.media.player;

import android.util.Log;

import app.util.MessageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class M3uParser {
    public ArrayList<MediaInfo> entries;
    public String epgUrl;
    /**
     * Set when a #EXT-X-MEDIA-SEQUENCE line is seen; parse neither reads nor clears it.
     */
    public boolean mediaSequenceFound;
    public MediaInfo currentEntry;

    public List<MediaInfo> parse(InputStream inputStream, String path, MediaInfo predecessor, String fallbackLabel) throws IOException {
        entries = new ArrayList<>();

        BufferedReader br = null;
        InputStreamReader isr = null;
        try {
            // This constructor uses the platform default charset, which the next line logs.
            isr = new InputStreamReader(inputStream);
            Log.i("dreamPlayer", "Charset: " + isr.getEncoding());
            br = new BufferedReader(isr);
            String line;

            while ((line = br.readLine()) != null) {
                try {
                    // A line that throws, for example a quoted attribute with no closing quote
                    // (indexOf returns -1 and substring fails), is logged and drops the pending
                    // entry; reading goes on with the next line.
                    parseLine(line, path, predecessor, fallbackLabel);
                } catch (Exception e) {
                    Log.e("dreamPlayer", "parse exception", e);
                    currentEntry = null;
                }
            }
        } finally {
            // Closing br also closes the wrapped reader; an IOException from that is ignored,
            // while one from isr.close propagates.
            if (br != null)
                try {
                    br.close();
                } catch (IOException ignored) {

                }
            if (isr != null)
                isr.close();
        }

        int j = 1;

        //  only leave entries with an URL
        for (int i = entries.size() - 1; i >= 0; i--) {

            // Walking from the end lets remove(i) run without shifting indices still to be
            // visited; entries with a null or blank location go first.
            if (entries.get(i).eventDescription == null || entries.get(i).eventDescription.trim().length() == 0) {
                entries.remove(i);
                continue;
            }

            String entryLine = entries.get(i).eventDescription;
            // Only locations starting with "http" or "rt" survive, so a relative line under a
            // local source such as "/sdcard/tv/a.m3u" is joined onto the prefix "/sdcard/tv" and
            // is dropped here.
            boolean entryError = entryLine.startsWith("http") || entryLine.startsWith("rt") ? false : true;
            if (entryError)
                entries.remove(i);
        }

        for (MediaInfo entry : entries) {

            // Only nameless entries consume numbers, in list order after filtering: with three
            // entries where only the second has a name, the first becomes "1" and the third "2".
            if (entry.getBestName() == null || entry.getBestName().trim().length() == 0) {
                entry.displayName = String.valueOf(j++);
            }

            // The header guide URL goes to the first entry that has no subtitle, then is cleared
            // so no later entry gets it.
            if (epgUrl != null && entry.getBestSubtitle() == null) {
                entry.eventSubtitle = epgUrl;
                epgUrl = null;
            }
        }
        return entries;
    }

    /**
     * Tests the line kinds in order #EXTINF:, #EXTM3U, #EXTGRP:, media line, and everything else;
     * that last group includes blank lines and every other '#' directive (#EXT-X-MEDIA-SEQUENCE
     * too, after its flag is set) and discards the pending entry. So a blank line or a directive
     * between #EXTINF and its URL loses the #EXTINF metadata, and the URL gets a fresh entry.
     */
    public final void parseLine(String line, String m3uSource, MediaInfo predecessor, String fallbackLabel) {

        line = line.trim();
        boolean entryError;

        if (line.startsWith("#EXT-X-MEDIA-SEQUENCE"))
            mediaSequenceFound = true;

        if (line.startsWith("#EXTINF:")) {
            // handle extended info
            MediaInfo media = new MediaInfo();

            // The predecessor's name and channelId are only defaults; a tvg-logo attribute or a
            // title after the comma overwrites them.
            media.fallbackLabel = fallbackLabel;
            if (predecessor != null) {
                media.displayName = predecessor.getBestName();
                media.channelId = predecessor.channelId;
            }

            StringBuilder numberBuffer = new StringBuilder(20);
            String copy = line;
            // Lines shorter than 9 characters, such as a bare "#EXTINF:", keep only the defaults.
            if (copy.length() >= 9) {
                // cut #EXTINF's first 8 chars
                copy = copy.substring(8);

                // parse the leading number
                while (copy.length() > 0) {
                    char nextChar = copy.charAt(0);

                    // Collects the duration as digits and sign characters, so "#EXTINF:-1
                    // tvg-name=..." yields "-1".
                    if (Character.isDigit(nextChar) || (nextChar == '-') || (nextChar == '+')) {
                        numberBuffer.append(nextChar);
                        copy = copy.substring(1);
                    } else {
                        break;
                    }
                }

                // Attributes and title are read only when a duration was found and text follows
                // it: "#EXTINF:-1,News" gets the title "News", while "#EXTINF:,News" gets no title
                // from this line.
                if (numberBuffer.length() != 0 && !copy.isEmpty()) {
                    // parse the attributes between the number and the first comma

                    while (!copy.isEmpty() && !copy.startsWith(",")) {
                        // Each pass trims, then matches one attribute name case-insensitively; the
                        // length test needs at least one character after the opening quote, and
                        // the value runs to the next quote.
                        copy = copy.trim();
                        if (copy.toLowerCase().startsWith("tvg-name=\"") && copy.length() > 10) {
                            copy = copy.substring(10);
                            int nameEnd = copy.indexOf("\"");
                            String tvgName = copy.substring(0, nameEnd);
                            media.shortName = tvgName;
                            copy = copy.substring(nameEnd + 1);

                        } else if (copy.toLowerCase().startsWith("tvg-logo=\"") && copy.length() > 10) {
                            copy = copy.substring(10);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");
                            String imageUrl = copy.substring(0, commaPos);

                            // The logo URL becomes the channelId, replacing the predecessor's.
                            media.channelId = imageUrl;
                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else if (copy.toLowerCase().startsWith("tvg-epgurl=\"") && copy.length() > 12) {
                            copy = copy.substring(12);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");
                            String imageUrl = copy.substring(0, commaPos);

                            // Both tvg-epgurl and url-tvg on an #EXTINF line set this entry's
                            // subtitle, separately from the header value kept in epgUrl.
                            media.eventSubtitle = imageUrl;
                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else if (copy.toLowerCase().startsWith("url-tvg=\"") && copy.length() > 9) {
                            copy = copy.substring(9);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");
                            String imageUrl = copy.substring(0, commaPos);

                            media.eventSubtitle = imageUrl;
                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else if (copy.toLowerCase().startsWith("radio=\"") && copy.length() > 7) {
                            // radio, tvg-language, tvg-country, tvg-id and tags are read past and
                            // their values discarded.
                            copy = copy.substring(7);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");

                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else if (copy.toLowerCase().startsWith("group-title=\"") && copy.length() > 13) {
                            copy = copy.substring(13);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");
                            String group = copy.substring(0, commaPos);

                            // group-title becomes eventTitle; a later #EXTGRP line for the same
                            // entry replaces it.
                            media.eventTitle = group;
                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else if (copy.toLowerCase().startsWith("tvg-language=\"") && copy.length() > 14) {
                            copy = copy.substring(14);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");

                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else if (copy.toLowerCase().startsWith("tvg-country=\"") && copy.length() > 13) {
                            copy = copy.substring(13);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");

                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else if (copy.toLowerCase().startsWith("tvg-url=\"") && copy.length() > 9) {
                            copy = copy.substring(9);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");
                            String epgUrl = copy.substring(0, commaPos);

                            // tvg-url goes to the fallback subtitle, not to eventSubtitle.
                            media.fallbackSubtitle = epgUrl;
                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else if (copy.toLowerCase().startsWith("tvg-id=\"") && copy.length() > 8) {
                            copy = copy.substring(8);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");
                            String epgId = copy.substring(0, commaPos);

                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else if (copy.toLowerCase().startsWith("tags=\"") && copy.length() > 6) {
                            copy = copy.substring(6);
                            // find the closing quote
                            int commaPos = copy.indexOf("\"");

                            // strip everything up to the closing quote
                            copy = copy.substring(commaPos + 1);
                        } else {
                            // Unknown attribute: cut off the title at the last comma, split the
                            // rest at spaces outside double quotes (the lookahead accepts a space
                            // only when an even number of quotes follows it), and strip the first
                            // token, so x-a="1 2" tvg-name="N",T leaves tvg-name="N",T for the
                            // next pass. With one token left the loop ends, and the title step
                            // reads past the first comma.
                            String dataToSplit = copy;
                            if (dataToSplit.contains(",")) {
                                int commaPos = copy.lastIndexOf(",");
                                dataToSplit = dataToSplit.substring(0, commaPos);
                            }

                            // split at spaces outside of quotes
                            String[] found = dataToSplit.split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                            if (found.length <= 1)
                                break;

                            int startPos = copy.indexOf(found[0]);

                            // remove found element from the string
                            copy = copy.substring(startPos + found[0].length());
                        }
                    }

                    // take everything behind the first comma as the title
                    copy = copy.trim();
                    // The title is whatever follows the first comma, trimmed; an empty title keeps
                    // the default name.
                    if (copy.length() > 1 && copy.contains(",")) {
                        String title = copy.substring(copy.indexOf(",") + 1);
                        title = title.trim();
                        if (!title.isEmpty())
                            media.displayName = title;
                    }

                }
            }

            currentEntry = media;
        } else if (line.startsWith("#EXTM3U")) {
            // #EXTM3U
            // #EXTM3U tvg-epgurl="..." or #EXTM3U url-tvg="..."
            String epgUrl = null;
            // The header guide URL is read only when it is the first attribute after #EXTM3U,
            // matched case-sensitively; a header without it sets epgUrl to null, clearing any
            // earlier value.
            if (line.length() >= 8) {
                line = line.substring(7);
                if (!line.isEmpty() && !line.startsWith(",")) {
                    String val = line.trim();
                    if (val.startsWith("tvg-epgurl=\"") && val.length() > 12) {
                        val = val.substring(12);
                        epgUrl = val.substring(0, val.indexOf("\""));
                    } else if (val.startsWith("url-tvg=\"") && val.length() > 9) {
                        val = val.substring(9);
                        epgUrl = val.substring(0, val.indexOf("\""));
                    }
                }
            }
            this.epgUrl = epgUrl;
        } else if (line.startsWith("#EXTGRP:")) {
            // Sets the group of the pending entry to the text after the colon; with no pending
            // entry the line is ignored, and it never clears the pending entry.
            if (currentEntry != null)
                currentEntry.eventTitle = line.substring(line.indexOf(":") + 1);

        } else if (!line.isEmpty() && !line.startsWith("#")) {
            // plain and normal M3U line
            // just filenames are allowed too, so we must not check the contents - at least as long as we ignore #
            if (currentEntry == null) {
                // A media line without a preceding #EXTINF gets an entry holding only the
                // defaults.
                currentEntry = new MediaInfo();

                currentEntry.fallbackLabel = fallbackLabel;
                if (predecessor != null) {
                    currentEntry.displayName = predecessor.getBestName();
                    currentEntry.channelId = predecessor.channelId;
                }
            }

            // A line with none of http:, https:, rtsp:, rtmp: anywhere counts as relative; http:
            // is matched case-sensitively, the others in any case.
            entryError = line.contains("http:") || line.toLowerCase().contains("https:") || line.toLowerCase().contains("rtsp:") || line.toLowerCase().contains("rtmp:") ? false : true;

            if (m3uSource != null && m3uSource.contains("/") && entryError) {
                String prefix = m3uSource.substring(0, m3uSource.lastIndexOf("/"));

                if (line.contains("../")) {
                    while (line.contains("../")) {
                        line = line.substring(line.indexOf("../") + 3);
                        prefix = prefix.substring(0, prefix.lastIndexOf("/"));
                    }
                    currentEntry.eventDescription = MessageUtils.concatThree(prefix, "/", line);
                } else {
                    currentEntry.eventDescription = MessageUtils.concatThree(prefix, "/", line);
                }
            } else {
                if ((line.contains("http:") || line.toLowerCase().contains("https:") || line.toLowerCase().contains("rtsp:") || line.toLowerCase().contains("rtmp:")) && (!line.startsWith("http:") && !line.startsWith("https:") && !line.startsWith("rtsp:") && !line.startsWith("rtmp:"))) {
                    if (line.contains("http:"))
                        line = line.substring(line.indexOf("http:"));
                    else if (line.contains("https:"))
                        line = line.substring(line.indexOf("https:"));
                    else if (line.contains("rtsp:"))
                        line = line.substring(line.indexOf("rtsp:"));
                    else if (line.contains("rtmp:"))
                        line = line.substring(line.indexOf("rtmp:"));
                }
                currentEntry.eventDescription = line;
            }

            entries.add(currentEntry);
            currentEntry = null;
        } else {
            currentEntry = null;
        }
    }
}
