/*
 * A Realm-stored map point that holds an optional ATM institution and a list of branches at one
 * latitude and longitude, under a string primary key. Derived values (an android Location, a
 * display address, a has-branches flag, a distance and the location it was measured from) are
 * computed on first use and kept in fields. Static helpers compare the ATM's networks with the
 * networks saved in Settings2 to pick a display name. DistanceComparator sorts locations through
 * distanceFrom, so sorting also refreshes each location's cached distance.
 */
package com.obbevio.mobileapp.fba.database;

import android.location.Location;
import android.text.TextUtils;

import com.obbevio.mobileapp.feature.common.resource.ResourceManager;
import com.obbevio.mobileapp.fba.util.LocationUtil;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Comparator;

@SuppressWarnings("CanBeFinal")
public class BranchLocation extends RealmObject {

    /**
     * Last distance in meters returned by distanceFrom; stays null until a non-null location has
     * been passed in.
     */
    private Double distance;

    public void setKey(String key) {
        this.key = key;
    }

    private double latitude;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    private double longitude;

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    private Institution atm;

    public void setAtm(Institution atm) {
        this.atm = atm;
    }

    private RealmList<Branch> branches;

    public void setBranches(RealmList<Branch> branches) {
        this.branches = branches;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * BranchSynchronizer builds this as "branch::" plus branch ids or "atm::" plus ATM ids, and
     * copyToRealmOrUpdate replaces any record with the same key.
     */
    @PrimaryKey
    private String key;

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public Institution getAtm() {
        return this.atm;
    }

    public RealmList<Branch> getBranches() {
        return this.branches;
    }

    private Location location;

    /**
     * Built once from the coordinates with an empty provider name; coordinates set after the first
     * call are not reflected.
     */
    public Location getLocation() {
        if (this.location == null) {
            this.location = new Location("");
            this.location.setLongitude(this.getLongitude());
            this.location.setLatitude(this.getLatitude());
        }
        return location;
    }

    private Address2 institution;
    private Boolean hasBranchesValue;

    /**
     * Prefers the first branch's address and falls back to the ATM's address; once non-null it is
     * cached, but while both are null it is looked up again on every call.
     */
    public Address2 getInstitution() {
        if (this.institution == null) {
            final RealmList<Branch> localBranches = getBranches();
            if (localBranches.size() > 0) {
                institution = localBranches.get(0).getAddress();
            }
            if (institution == null) {
                Institution atmLoc = getAtm();
                if (atmLoc != null) {
                    institution = atmLoc.getAddress();
                }
            }
        }
        return institution;
    }

    private Location lastLocation;

    /**
     * With a non-null location, recomputes when nothing is cached or when
     * LocationUtil.isLocationChanged returns false for the previous and new location; otherwise,
     * or for a null location, the cached value (possibly null) is returned.
     */
    public Double distanceFrom(Location location) {
        if (location != null && (this.distance == null || !LocationUtil.isLocationChanged(this.lastLocation, location))) {
            this.distance = (double) location.distanceTo(this.getLocation());
            this.lastLocation = location;
        }
        return this.distance;
    }

    /**
     * Checks are taken in order: no ATM gives null, then the first branch's name, then the credit
     * union's own ATM, then the saved network settings, and anything unmatched falls back to the
     * ATM name.
     */
    public static String displayName(BranchLocation loc) {
        final Institution atm = loc.getAtm();
        if (atm == null) {
            return null;
        } else if (loc.getBranches().size() > 0) {
            return loc.getBranches().get(0).getName();
        } else if (TextUtils.equals(Settings2.load().getDescription(), atm.getInstitutionId())) {
            // show the first word of the institution name followed by "ATM"
            int spacePlacement = atm.getName().indexOf(" ");
            // For example, "Example Credit Union" gives "Example ATM"; a name with no space gives
            // just "ATM".
            if (spacePlacement > -1) {
                return atm.getName().substring(0, spacePlacement) + " ATM";
            } else {
                return "ATM";
            }
        } else if (isCurrentAccuOnly()) {
            // If the settings are ACCU only but this ATM lacks ACCU, no branch below returns, so
            // the ATM's own name is used.
            if (isAccuOnly(loc) || isAccuAndExch(loc)) {
                return ResourceManager.getInstance().getString("Results.DingFreeATM.Name");
            }
        } else if (isCurrentExchOnly()) {
            if (isExchOnly(loc) || isAccuAndExch(loc)) {
                return ResourceManager.getInstance().getString("Results.SurchargeFreeATM.Name");
            }
        } else if (isCurrentAccuAndExch()) {
            return ResourceManager.getInstance().getString("Results.DingFreeATM.Name");
        }

        return loc.getAtm().getName();
    }

    public static boolean isAccuOnly(BranchLocation loc) {
        final RealmList<Network> locNetworks = loc.getAtm().getNetworks();
        return locNetworks.size() == 1 && locNetworks.get(0).getValue().equals("ACCU");
    }

    public static boolean isExchOnly(final BranchLocation loc) {
        final RealmList<Network> locNetworks = loc.getAtm().getNetworks();
        return locNetworks.size() == 1 && locNetworks.get(0).getValue().equals("EXCH");
    }

    /**
     * Either order matches; any other count is false, and a list of ACCU twice is false too.
     */
    public static boolean isAccuAndExch(final BranchLocation loc) {
        final RealmList<Network> locNetworks = loc.getAtm().getNetworks();
        if (locNetworks.size() == 2) {
            return (locNetworks.get(0).getValue().equals("ACCU") && locNetworks.get(1).getValue().equals("EXCH")) ||
                    (locNetworks.get(1).getValue().equals("ACCU") && locNetworks.get(0).getValue().equals("EXCH"));
        } else {
            return false;
        }
    }

    /**
     * Reads the network list that BranchSynchronizer stores from the credit union's "atmNetworks"
     * on each call.
     */
    public static boolean isCurrentAccuOnly() {
        final RealmList<Network> currentNetworks = Settings2.load().getNetworks();
        return currentNetworks.size() == 1 && currentNetworks.get(0).getValue().equals("ACCU");
    }

    public static boolean isCurrentExchOnly() {
        final RealmList<Network> currentNetworks = Settings2.load().getNetworks();
        return currentNetworks.size() == 1 && currentNetworks.get(0).getValue().equals("EXCH");
    }

    public static boolean isCurrentAccuAndExch() {
        final RealmList<Network> currentNetworks = Settings2.load().getNetworks();
        if (currentNetworks.size() == 2) {
            return (currentNetworks.get(0).getValue().equals("ACCU") && currentNetworks.get(1).getValue().equals("EXCH")) ||
                    (currentNetworks.get(1).getValue().equals("ACCU") && currentNetworks.get(0).getValue().equals("EXCH"));
        } else {
            return false;
        }
    }

    /**
     * Caches the first answer, so branches set later do not change it.
     */
    public boolean hasBranches() {
        if (hasBranchesValue == null) {
            hasBranchesValue = this.getBranches().size() > 0;
        }
        return hasBranchesValue;
    }

    /**
     * Raw Comparator: compare casts both arguments, so any element that is not a BranchLocation
     * throws ClassCastException.
     */
    public static class DistanceComparator implements Comparator {
        private final Location reference;

        public DistanceComparator(Location reference) {
            super();
            this.reference = reference;
        }

        @SuppressWarnings("NullableProblems")
        @Override
        public int compare(Object obj1, Object obj2) {
            return this.compareDistance((BranchLocation) obj1, (BranchLocation) obj2);
        }

        /**
         * A null distance sorts first: null against 12.0 gives -1, two nulls give 0.
         */
        public int compareDistance(BranchLocation bl1, BranchLocation bl2) {
            Double distance1 = bl1.distanceFrom(this.reference);
            Double distance2 = bl2.distanceFrom(this.reference);
            if (distance1 == null) {
                if (distance2 != null) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                if (distance2 == null) {
                    return 1;
                } else {
                    if (distance1 > distance2) {
                        return 1;
                    } else {
                        if (distance1 < distance2) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                }
            }
        }
    }
}
