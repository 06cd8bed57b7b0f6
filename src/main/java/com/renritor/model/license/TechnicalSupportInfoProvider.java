/*
 * Builds the technical support URL as a fixed prefix plus an optional query string. The query
 * comes from the integrated deployment's link template when the application provides a deployment,
 * and from the license ID otherwise.
 */
package com.renritor.model.license;

import com.renritor.lm.api.LMLicense;
import com.renritor.model.deploy.DBPIntegratedDeployment;
import com.renritor.model.license.app.DBPApplicationLicensed;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

/**
 * Provides information about contacting the  technical support.
 */
public class TechnicalSupportInfoProvider {
    public static final String URL_PREFIX = "https://support.example/tickets/";

    /**
     * Without a deployment the result is prefix plus "?license=" and the license ID; with one, the
     * template decides the query, and the license argument is not read.
     */
    public static String getSupportUrl(LMLicense license) throws DBException {
        StringBuilder url = new StringBuilder();
        url.append(URL_PREFIX);
        DBPIntegratedDeployment deployment = DBWorkbench.getPlatform().getApplication() instanceof DBPApplicationLicensed appExt ?
            appExt.getIntegratedDeployment() : null;
        if (deployment != null) {
            String linkTemplate = deployment.getTechSupportLinkParametersTemplate();
            String userIdentityValue = null;
            // A deployment that requires a user identity refuses to build any URL while that value
            // is empty, and the error names the deployment's own label for it.
            if (deployment.requiresUserIdentity()) {
                userIdentityValue = deployment.getUserIdentityValue();
                if (CommonUtils.isEmpty(userIdentityValue)) {
                    throw new DBException("You have to specify " + deployment.getUserIdentityLabel() + " in order to receive customer support");
                }
            }

            final String USER_TEMPLATE = "{userIdentityValue}";
            // Substitutes the placeholder; for example, template "user={userIdentityValue}" with
            // identity "abc" becomes "?user=abc". An empty identity drops the whole template,
            // leaving the bare prefix.
            if (linkTemplate != null && linkTemplate.contains(USER_TEMPLATE)) {
                if (userIdentityValue == null) {
                    userIdentityValue = deployment.getUserIdentityValue();
                }
                if (CommonUtils.isEmpty(userIdentityValue)) {
                    linkTemplate = null;
                } else {
                    linkTemplate = linkTemplate.replace(USER_TEMPLATE, userIdentityValue);
                }
            }
            if (CommonUtils.isNotEmpty(linkTemplate)) {
                url.append("?").append(linkTemplate);
            }
        } else {
            url.append("?license=").append(license.getLicenseId());
        }
        return url.toString();
    }
}
