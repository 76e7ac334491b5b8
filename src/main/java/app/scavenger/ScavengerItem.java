/*
 * Plain data holder for one hunt entry or group row; a blank or null checkInStatus means it has
 * not been checked in yet.
 */
package app.scavenger;

class ScavengerItem {
    String id;
    String title;
    String code;
    String checkInStatus;

    public ScavengerItem() {
    }

    public ScavengerItem(String itemId, int itemGroupId, String itemTitle, String itemCode, String itemGroupTitle, String itemCheckInStatus) {
        this.id = itemId;
        this.title = itemTitle;
        this.code = itemCode;
        this.checkInStatus = itemCheckInStatus;
    }
}
