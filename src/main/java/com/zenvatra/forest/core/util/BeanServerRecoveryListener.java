package com.zenvatra.forest.core.util;

import com.zenvatra.graphdb.ServerMaintenanceListener;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Hands the server's maintenance (backup restore) on to the program's beans that take part in it,
 * in the order of their index; they are unlocked in the reverse order.
 */
public class BeanServerRecoveryListener implements ServerMaintenanceListener {
	private final BeanFactory beanFactory;
	private final Collection<ServerMaintenanceListener> listeners;

	public BeanServerRecoveryListener(BeanFactory beanFactory) {
		this.beanFactory = beanFactory;
		this.listeners = null;
	}

	public BeanServerRecoveryListener(Collection<ServerMaintenanceListener> listeners) {
		this.beanFactory = null;
		this.listeners = listeners;
	}

	private List<ServerMaintenanceListener> listeners() {
		Collection<ServerMaintenanceListener> all = listeners != null ? listeners
			: ((ListableBeanFactory) beanFactory).getBeansOfType(ServerMaintenanceListener.class).values();
		return all.stream().sorted(Comparator.comparingInt(ServerMaintenanceListener::getOrderIndex)).toList();
	}

	@Override
	public void lockForMaintenance() {
		listeners().forEach(ServerMaintenanceListener::lockForMaintenance);
	}

	@Override
	public void unlockAfterMaintenance() {
		listeners().reversed().forEach(ServerMaintenanceListener::unlockAfterMaintenance);
	}

	@Override
	public int getOrderIndex() {
		return 0;
	}
}
