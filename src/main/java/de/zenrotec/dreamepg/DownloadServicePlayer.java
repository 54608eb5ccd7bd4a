/*
 * Makes MainActivityPlayer the target activity of the shared download service.
 */
package de.zenrotec.dreamepg;

import app.billing.DownloadService;

public class DownloadServicePlayer extends DownloadService {
  @Override
  public Class<?> getTargetActivity() {
    return MainActivityPlayer.class;
  }
}
