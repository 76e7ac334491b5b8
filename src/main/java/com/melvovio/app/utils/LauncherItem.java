/*
 * Holds five string values for one item, set once in the constructor; only status can be changed
 * afterwards, through setStatus, while the other four are read-only through their getters.
 */
package com.melvovio.app.utils;

public class LauncherItem {
        private String text;
        private String author;
        private String company;
        private String status;
        private String date;

        public LauncherItem(String text, String author, String company, String status, String date) {
            this.text = text;
            this.author = author;
            this.company = company;
            this.status = status;
            this.date = date;
        }

        public String getStatus() {
            return status;
        }

        public String getCompany() {
            return company;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getAuthor() {
            return author;
        }

        public String getDate() {
            return date;
        }

        public String getText() {
            return text;
        }
    }
