/*
 * Trims an address, strips trailing slashes and accepts it only as an HTTPS URL with a host and no
 * user info, query or fragment. The path must be empty or one of two allowed forms. Any other
 * input throws an exception with a localized message.
 */
package bz.mochilab.mochibot;

import java.net.URI;
import java.net.URL;

/** Validates and normalizes HTTPS connection addresses. */
public final class ConnectionAddress {
  public static String normalize(String value) throws Exception {
    // Trailing slashes are stripped, so an address ending in "/m/ab//" is returned ending in
    // "/m/ab", and a null value becomes empty and fails to parse.
    String normalized = value == null ? "" : value.trim().replaceAll("/+$", "");
    URL url;
    try {
      new URI(normalized);
      url = new URL(normalized);
    } catch (Exception error) {
      throw new Exception(I18n.t("请填HTTPS服务地址，不含账号、查询参数或片段"));
    }
    String path = url.getPath();
    if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty()
        || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null
        || url.getPort() > 65_535 || url.getPort() == 0 || url.getAuthority().endsWith(":-1")) {
      throw new Exception(I18n.t("请填HTTPS服务地址，不含账号、查询参数或片段"));
    }
    if (!path.isEmpty() && !"/MochiBotRelay/Bridge.ashx".equals(path)
        && !path.matches("/m/[a-z][a-z0-9-]{0,19}")) {
      throw new Exception(I18n.t("请填写服务器公网IP地址，或配套连接服务地址"));
    }
    return normalized;
  }
}
