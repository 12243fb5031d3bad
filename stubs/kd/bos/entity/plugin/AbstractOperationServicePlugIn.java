// Stand-in for the ERP platform (not served here): the base of operation plug-ins; its events do nothing.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AfterOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
