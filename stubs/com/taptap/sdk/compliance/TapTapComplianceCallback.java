// Stand-in for TapTap's SDK (a sign-in and compliance service that no registry serves): only the
// members that this app calls, answering as README.md describes.
package com.taptap.sdk.compliance;

import java.util.Map;

public interface TapTapComplianceCallback {
    void onComplianceResult(int code, Map<String, ?> extras);
}
