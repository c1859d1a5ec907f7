/*
 * Holds one changelog version: its name, numeric code, an optional parsed date and its change
 * texts. Ordering goes by code, highest first, which is the order the fragment's TreeSet relies
 * on.
 */
package com.ralmetro.util.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ChangelogEntry implements Comparable {

    String name;
    int code;
    Calendar date;
    List<String> changes = new ArrayList<String>();

    @Override
    public int compareTo(Object another) {
        // The cast throws ClassCastException for anything that is not a ChangelogEntry.
        return compareByCode((ChangelogEntry) another);
    }

    public ChangelogEntry(String name, int code, String date) {
        this.setName(name);
        this.setCode(code);
        this.setDate(date);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDate() {
        // Formatted in the default locale's date style; null when setDate could not parse its
        // input.
        return date==null ? null : SimpleDateFormat.getDateInstance().format(date.getTime());
    }

    public void setDate(String date) {
        // The first number is the day, the second the month, the third the year, separated by '-'
        // or '/'; any other text, or none, leaves the date null.
        Pattern pattern = Pattern.compile("(\\d+)[-/](\\d+)[-/](\\d+)");
        Matcher matcher = pattern.matcher(date==null ? "" : date);
        if (matcher.matches()) {
            // Starts from the current time, so only year, month and day are replaced and the time
            // of day stays at the moment of parsing; the year group is used as written.
            this.date = Calendar.getInstance();
            this.date.set(Calendar.YEAR, Integer.valueOf(matcher.group(3)));
            // Calendar months are zero-based
            this.date.set(Calendar.MONTH, Integer.valueOf(matcher.group(2)) - 1);
            this.date.set(Calendar.DAY_OF_MONTH, Integer.valueOf(matcher.group(1)));
        } else {
            this.date = null;
        }
    }

    public List<String> getChanges() {
        return changes;
    }

    public void addChange(String change) {
        if (changes==null) changes = new ArrayList<String>();
        changes.add(change);
    }

    public int compareByCode(ChangelogEntry entry) {
        // Reversed comparison: code 7 against code 5 gives -1, so higher codes sort first; equal
        // codes give 0, so a TreeSet keeps only the first entry with a given code.
        return (getCode()>entry.getCode()) ? -1 : (getCode()<entry.getCode()) ? 1 : 0;
    }

}
