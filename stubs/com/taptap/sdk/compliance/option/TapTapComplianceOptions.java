// Stand-in for TapTap's SDK (a sign-in and compliance service that no registry serves): only the
// members that this app calls, answering as README.md describes.
package com.taptap.sdk.compliance.option;

/** The stand-in's init needs none of these options. */
public class TapTapComplianceOptions {
    public TapTapComplianceOptions(boolean showSwitchAccount, boolean useAgeRange) {}
}
