/*
 * Checked signal that an update-only call found nothing to update.
 */
package com.lorsavia.framework.fusion.persistent.cluster;

class NothingToUpdateButNopException extends Exception {
}
