/*
 * Callback for sync progress: status text while running, then a finish signal.
 */
package net.zalnorio.mobilocker.helper.update;

import java.io.Serializable;

public interface OnSyncUpdate extends Serializable{
    public static final long serialVersionUID = 1L;
    void updateStatus(String status);
    void finishUpdate();
}
