/*
 * Serializable bag of public fields describing the installed app, the device and the owning
 * company; it has no logic. In this code, companyId feeds request parameters and speedUrl prefixes
 * the zip download URLs.
 */
package com.bravano.vvportal.entity;

import java.io.Serializable;

public class AppInfo implements Serializable {
    public int osId;

    public String osVersion;

    public String packageName;

    public String curVersionName;

    public String oldVersionName;

    public String deviceToken;

    public String openAppId;

    public String appToken;

    public int appType;

    public String lastSrcVersion;

    public String appIdentifier;

    public int companyId;

    public String companyIdentifier;

    public String speedUrl;

    public String coinName;

    public String shareUrl;

    public int scanShowState;
}
