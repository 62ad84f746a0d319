/*
 * Stand-in for the host framework's service starter (host program code, not rebuilt here):
 * creates each named Service, calls create(null), then start().
 */
package com.adventnet.mfw;

import com.adventnet.mfw.service.Service;

public class Starter {
    public static void main(String[] args) throws Exception {
        for (String className : args) {
            Service service = (Service) Class.forName(className).getDeclaredConstructor().newInstance();
            service.create(null);
            service.start();
        }
    }
}
