/*
 * Runnable wrapper that calls its scanner's probeHost for one address and probe type, so each host
 * can be queued on an executor.
 */
package com.welnorex.engine;

class ProbeTask implements Runnable {
    final WifiScanner owner;
    final int ip;
    final int probeType;

    ProbeTask(WifiScanner owner, int ip, int type) {
        this.owner = owner;
        this.ip = ip;
        this.probeType = type;
    }

    @Override
    public void run() {
        owner.probeHost(ip, probeType);
    }
}
