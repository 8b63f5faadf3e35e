/*
 * Picks a working HTTPS API origin by reading config files that list candidate origins one per
 * line, then probing the candidates within a shared time budget. select tries the active or
 * PRIMARY config file, then the other of PRIMARY and BACKUP, then a config URL published by the
 * current origin, then a bootstrap list on that origin, and finally the current origin itself if
 * it still passes a probe. An instance remembers which config URLs it has read and which origins
 * it has probed, so calling select again never rereads a file and skips origins that already
 * failed. Only Restricted escapes from network calls; any other IOException counts as an
 * unreachable endpoint.
 */
package io.trtc.tuikit.chat.demo.xltx;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

final class EndpointRoutes {
  /**
   * read returns the fetched body text; probe returns normally only when the origin is usable and
   * throws otherwise.
   */
  interface Network {
    String read(String url, int timeoutMs) throws IOException;

    void probe(String origin, int timeoutMs) throws IOException;
  }

  static final class Choice {
    final String origin;
    /**
     * Set only when the origin came from a config URL published by the current origin, so the
     * caller can adopt that URL.
     */
    final String recoveredCos;

    Choice(String origin, String recoveredCos) {
      this.origin = origin;
      this.recoveredCos = recoveredCos;
    }
  }

  /**
   * The only network exception that select passes on instead of treating as an unreachable
   * endpoint.
   */
  static final class Restricted extends IOException {
    Restricted() {
      super("接口地址配置暂不可用，请联系管理员");
    }
  }

  static final String PRIMARY = "https://config-0000000000.cos.accelerate.myqcloud.com/1.txt";
  static final String BACKUP = "https://cos.backup.example/1.txt";
  static final String COS_FAILURE = "COS地址访问失败";
  static final String API_FAILURE = "接口访问失败";

  private static final int PROBE_BUDGET_MS = 7_000;
  private static final int TIMEOUT_MS = 3_000;
  private static final int MAX_ORIGINS = 8;
  private static final Pattern COS_HOST =
      Pattern.compile("[a-z0-9][a-z0-9-]*-0000000000\\.cos\\."
          + "[a-z0-9-]+\\.myqcloud\\.com");

  private final Network net;
  /**
   * Origins already probed, plus the failed origin passed to select; probing skips them.
   */
  private final Set<String> tried = new LinkedHashSet<>();
  /**
   * Config URLs already read; fromFile returns null for a repeat, so each file is fetched at most
   * once per instance.
   */
  private final Set<String> configs = new LinkedHashSet<>();
  /**
   * True once any config file yielded at least one valid origin; it decides whether discovery runs
   * and which error message is thrown.
   */
  private boolean foundCandidates;

  EndpointRoutes(Network net) {
    this.net = net;
  }

  /**
   * Returns the first origin that passes a probe. currentFailed is marked tried so it is not
   * probed again, and acceptBootstrapOrigin enables the origin's own /cos.txt list as a fallback.
   */
  Choice select(
      String currentCos,
      String currentOrigin,
      String currentFailed,
      boolean acceptBootstrapOrigin
  ) throws IOException {
    String activeCos = cosUrl(currentCos);
    String activeOrigin = origin(currentOrigin);
    if (currentFailed != null) {
      tried.add(currentFailed);
    }

    String cos = fromFile(activeCos == null ? PRIMARY : activeCos);
    if (cos == null) {
      // If the active file was BACKUP, the second try is PRIMARY; in every other case it is
      // BACKUP. A URL that was already read returns null at once.
      cos = fromFile(BACKUP.equals(activeCos) ? PRIMARY : BACKUP);
    }
    if (cos != null) {
      return new Choice(cos, null);
    }

    if (!foundCandidates && activeOrigin != null) {
      String discovered = cosUrl(read(activeOrigin + "/jkcos.txt"));
      if (discovered != null && !configs.contains(discovered)) {
        if (currentFailed != null) {
          // The discovered file may list the failed origin again, so it is allowed one more probe.
          tried.remove(currentFailed);
        }
        cos = fromFile(discovered);
        if (cos != null) {
          return new Choice(cos, discovered);
        }
      }
    }

    if (acceptBootstrapOrigin && activeOrigin != null) {
      cos = fromFile(activeOrigin + "/cos.txt");
      if (cos != null) {
        return new Choice(cos, null);
      }
    }
    // Last resort. API_FAILURE means candidates existed but none answered; COS_FAILURE means no
    // config file gave any.
    if (activeOrigin == null || !healthy(activeOrigin, TIMEOUT_MS)) {
      throw new IOException(foundCandidates ? API_FAILURE : COS_FAILURE);
    }
    return new Choice(activeOrigin, null);
  }

  /**
   * Keeps up to MAX_ORIGINS distinct valid origins and skips invalid lines. The cap is applied
   * before tried origins are removed, so those still count toward the eight.
   */
  private String fromFile(String url) throws Restricted {
    if (!configs.add(url)) {
      return null;
    }
    String raw = read(url);
    if (raw == null) {
      return null;
    }

    Set<String> parsed = new LinkedHashSet<>();
    for (String line : raw.split("[\\r\\n]+")) {
      String candidate = origin(stripBom(line));
      if (candidate != null) {
        parsed.add(candidate);
        if (parsed.size() == MAX_ORIGINS) {
          break;
        }
      }
    }
    if (parsed.isEmpty()) {
      return null;
    }

    foundCandidates = true;
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(PROBE_BUDGET_MS);
    parsed.removeAll(tried);
    // The remaining budget is split evenly across the candidates still to probe.
    int slotsLeft = parsed.size();
    for (String candidate : parsed) {
      long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
      if (remainingMs < 1) {
        break;
      }
      // Example: with 4 candidates and the full 7000 ms left, the first gets 1750 ms; if it fails
      // after 100 ms, the next gets 6900/3 = 2300 ms. The value is capped at 3000 ms and is at
      // least 1 ms.
      int timeout = (int) Math.max(1, Math.min(TIMEOUT_MS, remainingMs / slotsLeft));
      // Marked before probing, so a failed origin is skipped when later files list it.
      tried.add(candidate);
      if (healthy(candidate, timeout)) {
        return candidate;
      }
      slotsLeft--;
    }
    return null;
  }

  private String read(String url) throws Restricted {
    try {
      return net.read(url, TIMEOUT_MS);
    } catch (Restricted exception) {
      throw exception;
    } catch (IOException ignored) {
      return null;
    }
  }

  private boolean healthy(String origin, int timeoutMs) throws Restricted {
    try {
      net.probe(origin, timeoutMs);
      return true;
    } catch (Restricted exception) {
      throw exception;
    } catch (IOException ignored) {
      return false;
    }
  }

  private static String stripBom(String raw) {
    String value = raw.trim();
    return value.startsWith("\uFEFF") ? value.substring(1).trim() : value;
  }

  static String origin(String raw) {
    URI uri = httpsUri(raw, 200);
    if (uri == null || (!uri.getRawPath().isEmpty() && !"/".equals(uri.getRawPath()))) {
      return null;
    }
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    int port = uri.getPort();
    return "https://" + host + (port == -1 || port == 443 ? "" : ":" + port);
  }

  /**
   * Accepts only path "/1.txt" on the default port, on the BACKUP host or a host matching
   * COS_HOST, and returns the URL rebuilt from those parts.
   */
  static String cosUrl(String raw) {
    URI uri = httpsUri(raw, 2_048);
    if (uri == null || !"/1.txt".equals(uri.getRawPath())
        || (uri.getPort() != -1 && uri.getPort() != 443)) {
      return null;
    }
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    if (!"cos.backup.example".equals(host) && !COS_HOST.matcher(host).matches()) {
      return null;
    }
    return "https://" + host + "/1.txt";
  }

  /**
   * Returns null instead of throwing for empty or over-long input, non-https schemes, a missing
   * host, user info, a query, a fragment, '%' in the authority, or port 0 or above 65535.
   */
  private static URI httpsUri(String raw, int limit) {
    if (raw == null) {
      return null;
    }
    String value = stripBom(raw);
    if (value.isEmpty() || value.length() > limit) {
      return null;
    }
    try {
      URI uri = new URI(value);
      if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
          || uri.getRawUserInfo() != null || uri.getRawQuery() != null
          || uri.getRawFragment() != null || uri.getRawAuthority().contains("%")
          || uri.getPort() == 0 || uri.getPort() > 65_535) {
        return null;
      }
      return uri;
    } catch (URISyntaxException ignored) {
      return null;
    }
  }
}
