/*
 * Stand-in for the host framework's Service contract (host program code, not rebuilt here):
 * the framework creates a service, then starts it; stop and destroy end it.
 */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
