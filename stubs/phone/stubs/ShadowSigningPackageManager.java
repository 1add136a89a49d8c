/*
 * Stand-in for the phone's package manager under Robolectric (named in robolectric.properties):
 * Robolectric's own does not answer hasSigningCertificate, which verifying the Trusted Web Activity
 * provider asks; here a package has a certificate when one of its signers (or its SHA-256) equals it.
 */
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.security.MessageDigest;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) throws Exception {
        try {
            Signature[] signers = getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            for (Signature signer : signers) {
                byte[] bytes = signer.toByteArray();
                if (type == PackageManager.CERT_INPUT_SHA256) bytes = MessageDigest.getInstance("SHA-256").digest(bytes);
                if (Arrays.equals(bytes, certificate)) return true;
            }
        } catch (PackageManager.NameNotFoundException missing) {
            // An absent package has no certificate.
        }
        return false;
    }
}
