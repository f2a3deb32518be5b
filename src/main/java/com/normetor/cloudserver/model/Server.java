/*
 * Carries one server row between the database, the adapters and the activities, and can travel in
 * Intents or Bundles as a Parcelable. writeToParcel writes the six fields in constructor order,
 * and the Parcel constructor reads them back in that same order. A field added to one side must be
 * added to the other at the same place, or every value after it is read into the wrong field. Only
 * optimalServer can change after construction.
 */
package com.normetor.cloudserver.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the server list. optimalServer is 1 for the optimal entry.
 */
public class Server implements Parcelable {

    private String ip;
    private String countryLong;
    private String countryShort;
    private String configData;
    private String city;
    /**
     * Kept as an int to match the optimal column; isOptimalServer treats only 1 as optimal, so 0
     * and 2 both mean not optimal.
     */
    private int optimalServer;

    public Server(String ip, String countryLong, String countryShort, String configData, String city, int optimalServer) {
        this.ip = ip;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.configData = configData;
        this.city = city;
        this.optimalServer = optimalServer;
    }

    protected Server(Parcel in) {
        // Five strings and then one int, in the order writeToParcel writes them.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    public String getIp() {
        return ip;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getConfigData() {
        return configData;
    }

    public String getCity() {
        return city;
    }

    public boolean isOptimalServer() {
        return optimalServer == 1;
    }

    public void setOptimalServer(int optimalServer) {
        this.optimalServer = optimalServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeString(countryLong);
        dest.writeString(countryShort);
        dest.writeString(configData);
        dest.writeString(city);
        dest.writeInt(optimalServer);
    }
}
