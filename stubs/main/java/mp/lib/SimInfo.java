// Stands in for the Fortumo in-app payment SDK (mp.*, not served by any registry here): a plain stand-in with only the
// members mp/lib calls. The payment service is not rebuilt; nothing here goes online or sends SMS.
package mp.lib;

/** The mobile country and network codes of the SIM the prices are matched against. */
public class SimInfo {
    private final int mcc;
    private final int mnc;

    public SimInfo(int mcc, int mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public String getMcc() {
        return String.valueOf(mcc);
    }

    public String getMnc() {
        return String.valueOf(mnc);
    }

    public int getMccCode() {
        return mcc;
    }

    public int getMncCode() {
        return mnc;
    }
}
