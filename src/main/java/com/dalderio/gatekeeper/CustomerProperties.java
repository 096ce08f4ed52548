package com.dalderio.gatekeeper;

import com.dalderio.util.RssUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * customer.properties: the names the server gave at registration.
 */
@Service
public class CustomerProperties extends AbstractProperties {

    CustomerProperties(@Value("${contextDir}") String contextDir) {
        super(RssUtil.appendFileSeparator(contextDir) + "customer.properties", true);
    }

    /** @param productName the product's name */
    public void setProductName(String productName) {
        configuration.setProperty("productName", productName);
    }

    /** @param companyName the customer's company name */
    public void setCompanyName(String companyName) {
        configuration.setProperty("companyName", companyName);
    }
}
