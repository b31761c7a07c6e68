/*
 * Implements the speed-test interface with empty methods, so setting sources, starting and
 * stopping do nothing.
 */
package com.quadarix.middleware.imps;

import com.quadarix.middleware.interfaces.forjs.ITestSpeedManage;

public class TestSpeedManageImp implements ITestSpeedManage {

	@Override
	public void setSourceList(String source) {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
