/*
 * Holds one payment record as plain mutable state. The constructor takes all twelve values and
 * stores them as given, and each field then has a matching getter and setter with no validation or
 * derived values. Nothing here links the fields: verified, the paid and cancel times, the PayPal
 * IDs and the amounts can each be set independently. Date fields keep the object reference passed
 * in, so a caller that later mutates that Date also changes this record.
 */
package sg.com.torlenix.models;

import java.util.Date;

public class Payment {
    private int globalID;
    private int customerID;
    private int parcelID;
    /**
     * Stored as an int, so only whole numbers fit; the same holds for creditsUsed and totalAmount.
     */
    private int amount;  /*payment amount*/
    private int creditsUsed; /*credits used*/
    private Date createdTime; /* created time of entity */

    /**
     * Independent of paidTime and the PayPal IDs; setting one does not update the others.
     */
    private boolean verified;
    private Date paidTime; /* time when the order is paid */
    private Date cancelTime; /* time when the order is canceled */

    private String payPalPaymentID;
    private String payPalTxnID;

    /**
     * Kept separately from amount and creditsUsed; no code in this class computes it from them.
     */
    private int totalAmount; /*total amount*/

    /**
     * Argument order matters: five consecutive ints, two adjacent Dates (paidTime, cancelTime) and
     * two adjacent Strings mean swapped arguments still compile and silently land in the wrong
     * fields.
     */
    public Payment(int globalID, int customerID, int parcelID, int amount, int creditsUsed, Date createdTime,
                   boolean verified, Date paidTime, Date cancelTime, String payPalPaymentID, String payPalTxnID, int totalAmount)
    {
        this.globalID = globalID;
        this.customerID = customerID;
        this.parcelID = parcelID;
        this.amount = amount;
        this.creditsUsed = creditsUsed;
        this.createdTime = createdTime;
        this.verified = verified;
        this.paidTime = paidTime;
        this.cancelTime = cancelTime;

        this.payPalPaymentID = payPalPaymentID;
        this.payPalTxnID = payPalTxnID;

        this.totalAmount = totalAmount;
    }

    public int getGlobalID() {
        return globalID;
    }

    public void setGlobalID(int globalID) {
        this.globalID = globalID;
    }

    public int getCustomerID() {
        return customerID;
    }

    public void setCustomerID(int customerID) {
        this.customerID = customerID;
    }

    public int getParcelID() {
        return parcelID;
    }

    public void setParcelID(int parcelID) {
        this.parcelID = parcelID;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getCreditsUsed() {
        return creditsUsed;
    }

    public void setCreditsUsed(int creditsUsed) {
        this.creditsUsed = creditsUsed;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    /**
     * Stores the reference itself, so later changes to the passed Date show through
     * getCreatedTime; setPaidTime and setCancelTime behave the same way.
     */
    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Date getPaidTime() {
        return paidTime;
    }

    public void setPaidTime(Date paidTime) {
        this.paidTime = paidTime;
    }

    public Date getCancelTime() {
        return cancelTime;
    }

    public void setCancelTime(Date cancelTime) {
        this.cancelTime = cancelTime;
    }

    public String getPayPalPaymentID() {
        return payPalPaymentID;
    }

    public void setPayPalPaymentID(String payPalPaymentID) {
        this.payPalPaymentID = payPalPaymentID;
    }

    public String getPayPalTxnID() {
        return payPalTxnID;
    }

    public void setPayPalTxnID(String payPalTxnID) {
        this.payPalTxnID = payPalTxnID;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }
}
