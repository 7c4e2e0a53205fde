/*
 * Holds one customer record. Every field is set once by the constructor, and there are no setters.
 * Only some of the fields have getters; the rest are stored but not read back by this class.
 */
package sg.com.torlenix.models;

import java.util.Date;

/**
 * One customer account as the server describes it. Credits are in cents.
 */
public class Customer {
    /**
     * Boxed types, so any field may hold null and the getters return that null as is; callers that
     * unbox getCredits or getActivated must check for null first.
     */
    private Integer globalID;
    private String hashID;
    private String name;
    private String phoneVerified;
    private Integer credits;
    private Boolean tester;
    private String collectionCode;
    private String phone;
    private String email;
    private Boolean duplicated;
    private Date birthDate;
    private String gender;
    private String address;
    private String postalCode;
    private Date lastUpdateTime;
    private Date lastActivityTime;
    private Date createdTime;
    private Boolean activated;
    private String accessLevel;
    private Boolean banned;
    private String language;
    private String userType;

    /**
     * Stores each argument as given, including the Date objects, so later changes a caller makes
     * to those Dates show through this object.
     */
    public Customer(Integer globalID, String hashID, String name, String phoneVerified, Integer credits, Boolean tester,
                    String collectionCode, String phone, String email, Boolean duplicated, Date birthDate, String gender,
                    String address, String postalCode, Date lastUpdateTime, Date lastActivityTime, Date createdTime,
                    Boolean activated, String accessLevel, Boolean banned, String language, String userType) {
        this.globalID = globalID;
        this.hashID = hashID;
        this.name = name;
        this.phoneVerified = phoneVerified;
        this.credits = credits;
        this.tester = tester;
        this.collectionCode = collectionCode;
        this.phone = phone;
        this.email = email;
        this.duplicated = duplicated;
        this.birthDate = birthDate;
        this.gender = gender;
        this.address = address;
        this.postalCode = postalCode;
        this.lastUpdateTime = lastUpdateTime;
        this.lastActivityTime = lastActivityTime;
        this.createdTime = createdTime;
        this.activated = activated;
        this.accessLevel = accessLevel;
        this.banned = banned;
        this.language = language;
        this.userType = userType;
    }

    public String getHashID() {
        return hashID;
    }

    public String getName() {
        return name;
    }

    /**
     * Divide by 100 to show whole units: 1250 shows as 12.50.
     */
    public Integer getCredits() {
        return credits;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getActivated() {
        return activated;
    }
}
