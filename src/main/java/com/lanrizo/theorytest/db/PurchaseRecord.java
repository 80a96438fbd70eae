package com.lanrizo.theorytest.db;

/**
 * One row of owned_items: a product name with the order id and the user it was bought by.
 */
public class PurchaseRecord {

    private long id;
    private String name;
    private String uniqueId;
    private String userId;

    public PurchaseRecord(long id, String name, String uniqueId, String userId) {
        this.id = id;
        this.name = name;
        this.uniqueId = uniqueId;
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
