package com.melvovio.app.utils;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;

/**
 * Turns the rows of a query into list rows: every result row becomes an Attendee (id from the
 * "id" column, the other slots from the columns named by a ColumnMapping). With sections, a String
 * header with the first letter of the title is put before each new letter.
 */
public class ListBuilder {

    /** The columns a row's slots are read from; a null column leaves the slot empty. */
    public static class ColumnMapping {
        final String titleCol;
        final String sub1Col;
        final String sub2Col;
        final String premiumCol;
        final String imageCol;
        /** The rows carry their type ("group", "catalog", ...) in a "tag" column. */
        final boolean typeFromTag;
        /** The type given to every row, when not null. */
        final String type;
        /** A column copied into Attendee.extraInfo (e.g. "childcount:0"). */
        final String extraCol;

        public ColumnMapping(String titleCol, String sub1Col, String imageCol) {
            this(titleCol, sub1Col, null, null, imageCol, false, null, null);
        }

        public ColumnMapping(String titleCol, String sub1Col, String imageCol, boolean typeFromTag) {
            this(titleCol, sub1Col, null, null, imageCol, typeFromTag, null, null);
        }

        public ColumnMapping(String titleCol, String sub1Col, String sub2Col, String premiumCol, String imageCol,
                             boolean typeFromTag, String type) {
            this(titleCol, sub1Col, sub2Col, premiumCol, imageCol, typeFromTag, type, null);
        }

        public ColumnMapping(String titleCol, String sub1Col, String sub2Col, String premiumCol, String imageCol,
                             boolean typeFromTag, String type, String extraCol) {
            this.titleCol = titleCol;
            this.sub1Col = sub1Col;
            this.sub2Col = sub2Col;
            this.premiumCol = premiumCol;
            this.imageCol = imageCol;
            this.typeFromTag = typeFromTag;
            this.type = type;
            this.extraCol = extraCol;
        }
    }

    public static ArrayList<Object> buildList(String sql, ColumnMapping mapping) {
        return buildList(sql, mapping, false);
    }

    public static ArrayList<Object> buildList(String sql, ColumnMapping mapping, boolean sections) {
        return buildList(sql, mapping, sections, false);
    }

    /**
     * @param sections put a first-letter String header before each new letter of the titles
     * @param keepImageSlot give rows without an image an empty url, so the adapter shows its
     *                      placeholder instead of hiding the image (image lists and grids)
     */
    public static ArrayList<Object> buildList(String sql, ColumnMapping mapping, boolean sections, boolean keepImageSlot) {
        ArrayList<Object> items = new ArrayList<>();
        List<DataRow> rows = AppDatabase.rawQueryRows(sql);
        String lastSection = null;

        for (DataRow row : rows) {
            String image = mapping.imageCol == null ? null : row.getString(mapping.imageCol);
            if (keepImageSlot && mapping.imageCol != null && image == null)
                image = "";

            Attendee item = new Attendee(row.getString("id"), column(row, mapping.titleCol),
                    column(row, mapping.sub1Col), column(row, mapping.sub2Col), null, image);

            if (mapping.typeFromTag)
                item.withType(row.getString("tag"));
            else if (mapping.type != null)
                item.withType(mapping.type);

            if (mapping.premiumCol != null)
                item.premium = !StringUtil.isBlankOrNull(row.getString(mapping.premiumCol));

            if (mapping.extraCol != null) {
                String extra = row.getString(mapping.extraCol);
                item.extraInfo = extra == null ? "" : extra;
            }

            if (sections) {
                String section = sectionOf(item.getTitle());
                if (!section.equals(lastSection)) {
                    items.add(section);
                    lastSection = section;
                }
            }

            items.add(item);
        }

        return items;
    }

    private static String column(DataRow row, String col) {
        return col == null ? null : row.getString(col);
    }

    /** The upper-case first letter of the title without accents; "#" for anything else. */
    private static String sectionOf(String title) {
        if (title == null)
            return "#";
        String text = Html.fromHtml(title).toString().trim();
        if (text.length() == 0)
            return "#";
        String first = StringNormalizer.normalize(text.substring(0, 1)).toUpperCase();
        return first.length() > 0 && Character.isLetter(first.charAt(0)) ? first : "#";
    }
}
