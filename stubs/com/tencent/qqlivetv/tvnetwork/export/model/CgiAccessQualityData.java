/*
 * Stand-in for the host app's network module: the access-quality figures of a request, which the
 * host's quality report reads; this stand-in reports none.
 */
package com.tencent.qqlivetv.tvnetwork.export.model;

public class CgiAccessQualityData {
}
