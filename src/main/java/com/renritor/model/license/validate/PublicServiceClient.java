/*
 * Sends license-management calls (ping, customer lookup, trial request, status and update checks,
 * early-access join, user-list update) to a remote HTTP service whose base URL defaults to a fixed
 * host but can be replaced through a system property. The three constructors chain into one that
 * passes that URL, the timeout and a single header-adding interceptor to the parent remote client.
 * Each call builds its endpoint URL, then sends it through the parent's get, execute or
 * executePostRequest. Most failures are rewrapped as LMException, but the status and update checks
 * return null when the cause is an IOException.
 */
package com.renritor.model.license.validate;

import com.renritor.lm.api.LMException;
import com.renritor.lm.api.LMLicense;
import com.renritor.lm.api.LMLicensePublicService;
import com.renritor.lm.api.LMProduct;
import com.renritor.lm.api.LMUpdateGroupUsersRequest;
import com.renritor.remote.client.AbstractRemoteClient;
import com.renritor.rest.client.interceptor.HttpRequestWrapper;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.utils.GeneralUtils;
import org.jkiss.utils.Base64;
import org.jkiss.utils.CommonUtils;
import org.jkiss.utils.MapUtils;
import org.jkiss.utils.xml.XMLBuilder;

/**
 * Client for the public license service
 */
public class PublicServiceClient extends AbstractRemoteClient implements LMLicensePublicService
{
    private static final Log log = Log.getLog(PublicServiceClient.class);
    public static final String PUBLIC_SERVICE_HOST = "license-service.example";
    // The system property lm.service.url points the client at another service, e.g. one on this machine.
    private static final String PUBLIC_SERVICE_URL = System.getProperty("lm.service.url", "https://" + PUBLIC_SERVICE_HOST + "/lmp/");

    static {
        // Runs once at class load, before any client exists, and sets the commons-logging
        // implementation for the whole JVM, not just this class.
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
    }

    public PublicServiceClient(String clientId) {
        // Delegates with a timeout of 0.
        this(clientId, 0);
    }

    public PublicServiceClient(String clientId, int requestTimeout) {
        this(clientId, requestTimeout, 30);
    }

    public PublicServiceClient(String clientId, int requestTimeout, int requestRetries) {
        // The same timeout value fills both timeout parameters of the parent. The interceptor list
        // holds one lambda, which rewrites every outgoing request with default headers before the
        // chain proceeds.
        super(
            PUBLIC_SERVICE_URL,
            requestTimeout,
            requestTimeout,
            List.of(chain -> chain.proceed(addDefaultHeaders(chain.request(), clientId)))
        );
    }


    private static HttpRequestWrapper addDefaultHeaders(HttpRequestWrapper request, String clientId) {
        // notEmpty turns a missing property into an empty string. The later trim removes the
        // separator space when a part is absent, e.g. with only os.arch "amd64" set, " amd64"
        // becomes "amd64".
        String osName = CommonUtils.notEmpty(System.getProperty("os.name")) + ' ' + CommonUtils.notEmpty(System.getProperty("os.arch"));

        HttpRequestWrapper req = request;

        // withHeader's result is assigned back, so each header takes effect only through req. The
        // referrer header is skipped entirely for a null client id.
        if (clientId != null) {
            req = req.withHeader("X-Referrer", clientId);
        }

        // Produces a value such as "<product title> [Linux amd64]".
        req = req.withHeader(
            "User-Agent",
            GeneralUtils.getProductTitle() + " [" + osName.trim() + "]"
        );

        return req;
    }

    @Override
    public String ping() throws LMException {
        try {
            String url = buildEndpointUrl("ping");
            // Catching Throwable means even errors surface to callers as LMException.
            return get(url, MapUtils.of(), String.class);
        } catch (Throwable e) {
            throw new LMException("Ping failed", e);
        }
    }

    @Override
    public String checkCustomerEmail(LMProduct product, String email) throws LMException {
        try {
            String encodedEmail = email == null ? null : URLEncoder.encode(email, StandardCharsets.UTF_8);
            // Product id and version are concatenated unencoded, unlike the email.
            String url = buildEndpointUrl("checkCustomer?product=" + product.getId() + "&version=" + product.getVersion() + "&email=" + encodedEmail);
            return get(url, MapUtils.of(), String.class);
        } catch (Throwable e) {
            throw new LMException("Customer check failed", e);
        }
    }

    @Override
    public void requestTrialLicense(LMProduct product, LicenseRequest licenseRequest) throws LMException {
        // Built outside the try, so an LMException from XML generation reaches the caller
        // directly, not wrapped in the "Error requesting trial license" exception.
        String body = generateLicenseRequest(product, licenseRequest);
        try {
            String path = buildEndpointUrl("requestTrialLicense");

            // The response text is not used; any non-exception reply counts as success.
            execute(
                HttpRequest.newBuilder(buildUri(path, MapUtils.of()))
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .header("Content-Type", "text/xml"),
                String.class
            );
        } catch (Exception e) {
            // Only Exception is caught here, unlike the Throwable handlers in the other calls.
            throw new LMException("Error requesting trial license", e);
        }
    }

    @Override
    public String checkLicenseStatus(LMLicense license, LMProduct product) throws LMException {
        try {
            // Query values travel as a parameter map given to get rather than being concatenated
            // into the URL.
            Map<String, Object> params = MapUtils.of(
                "product", product.getId(),
                "version", product.getVersion(),
                "license", license.getLicenseId(),
                "crc", license.getDataHash()
            );
            String url = buildEndpointUrl("checkLicense");
            return get(url, params, String.class);
        } catch (Throwable e) {
            // An I/O cause yields null instead of an exception, logged at debug with its stack
            // trace. Callers must treat null as "status could not be fetched".
            if (e.getCause() instanceof IOException) {
                log.debug("Error checking license status: " + e.getMessage(), e);
                return null;
            }
            throw new LMException("License check failed", e);
        }
    }

    @Override
    public String getServerTime() throws LMException {
        try {
            return get(buildEndpointUrl("getServerTime"), MapUtils.of(), String.class);
        } catch (Throwable e) {
            throw new LMException("Getting server time failed", e);
        }
    }

    @Override
    public String getLicenseUpdate(LMLicense license, LMProduct product) throws LMException {
        try {
            Map<String, Object> params = MapUtils.of(
                "license", license.getLicenseId(),
                "updateRequest", license.getUpdateRequestHash(),
                "crc", license.getDataHash()
            );
            String url = buildEndpointUrl("getLicenseUpdate");
            return get(url, params, String.class);
        } catch (Throwable e) {
            if (e.getCause() instanceof IOException) {
                // Same null-on-I/O rule as the status check, but the log entry carries no stack
                // trace.
                log.debug("Error getting license update: " + e.getMessage());
                return null;
            }
            throw new LMException("License update read failed", e);
        }
    }

    @Override
    public String joinEarlyAccessProgram(LMLicense license, LMProduct product) throws LMException {
        try {
            return get(buildEndpointUrl("joinEarlyAccessProgram"), MapUtils.of(
                "product", product.getId(),
                "version", product.getVersion(),
                "license", license.getLicenseId(),
                "updateRequest", license.getUpdateRequestHash()
            ), String.class);
        } catch (DBException e) {
            // Only DBException is rewrapped; unchecked exceptions from get propagate as they are.
            throw new LMException("Unable to join Early Access Program", e);
        }
    }

    /**
     * Builds a <request license="trial" productId productVersion> element holding a <customer
     * email firstName lastName company> element. A subscribe="true" attribute is added only for
     * newsletter opt-in. The try-with-resources blocks close the inner element before the outer
     * one.
     */
    private String generateLicenseRequest(LMProduct product, LicenseRequest request) throws LMException {
        try {
            StringWriter sw = new StringWriter();
            XMLBuilder xml = new XMLBuilder(sw, GeneralUtils.UTF8_ENCODING);
            xml.setBeautify(true);
            try (XMLBuilder.Element ignored = xml.startElement("request")) {
                xml.addAttribute("license", "trial");
                xml.addAttribute("productId", product.getId());
                xml.addAttribute("productVersion", product.getVersion());
                try (XMLBuilder.Element ignored1 = xml.startElement("customer")) {
                    xml.addAttribute("email", request.getEmail());
                    xml.addAttribute("firstName", request.getFirstName());
                    xml.addAttribute("lastName", request.getLastName());
                    xml.addAttribute("company", request.getCompanyName());
                    if (request.isNewslettersInterested()) {
                        xml.addAttribute("subscribe", true);
                    }
                }
            }
            // Pushes buffered XML into the StringWriter; reading sw before this could return
            // incomplete text.
            xml.flush();
            return sw.toString();
        } catch (IOException e) {
            throw new LMException("IO error generating license request", e);
        }
    }

    @Override
    public String updateUserList(LMLicense license, LMUpdateGroupUsersRequest licenseChanges) throws LMException {
        // Rejects a request whose added, deleted and updated user lists are all empty, before any
        // network call is made.
        if (CommonUtils.isEmpty(licenseChanges.getAddedUsers())
            && CommonUtils.isEmpty(licenseChanges.getDeletedUsers())
            && CommonUtils.isEmpty(licenseChanges.getUpdatedUsers())
        ) {
            throw new LMException("No changes in license users");
        }
        try {
            Map<String, Object> params = MapUtils.of(
                "product",  license.getProductId()
            );
            // Mutates the caller's request object, storing the Base64 form of the license's
            // encoded bytes as its license text before it is posted.
            licenseChanges.setLicenseText(Base64.encode(license.getEncoded()));
            String url = buildEndpointUrl("updateUserList");
            return executePostRequest(url, params, licenseChanges, String.class);
        } catch (Throwable e) {
            // Any failure, including errors, is rewrapped under a single message.
            throw new LMException("License check failed", e);
        }
    }
}
