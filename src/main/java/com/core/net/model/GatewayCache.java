/*
 * Shared list of known gateways plus a current selection, reached through the lazily created
 * getInstance singleton. setGatewayWiFiDevList rebuilds the list from WiFiDev records and reuses
 * existing Gateway objects, so their runtime state carries over. Lookups and filters then read
 * that list.
 */
package com.core.net.model;

import com.velvinix.model.http.WiFiDev;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GatewayCache
{
	public static final GatewayCache getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	/**
	 * The holder class is initialised on the first getInstance call, which creates INSTANCE once.
	 */
	private static class LazyHolder
	{
		private static final GatewayCache INSTANCE = new GatewayCache();
	}

	private List<Gateway> gatewayList;

	private Gateway currentGateway;

	public GatewayCache()
	{
		gatewayList = new ArrayList<Gateway>();
		currentGateway = null;
	}

	public Gateway getCurrentGateway()
	{
		return currentGateway;
	}

	/**
	 * Returns the first gateway whose getMac equals mac exactly; getMac returns stored MACs
	 * uppercased, so a lowercase argument does not match them.
	 */
	public Gateway getGatewayForMac(String mac)
	{
		if (mac == null)
		{
			return null;
		}

		for (Gateway gw : gatewayList)
		{
			if (mac.equals( gw.getMac()))
				return gw;
		}

		return null;
	}
	
	public List<Gateway> getGatewayGroupDevs()
	{
		
		// A new list is returned that keeps the cache order and holds only gateways of the listed
		// types.
		List<Gateway> list = new ArrayList<Gateway>();
		
		for (Gateway gw : gatewayList)
		{
			if(gw.getType() == GatewayUtil.Type14
					||gw.getType() == GatewayUtil.Type34
					|| gw.getType() == GatewayUtil.Type44
					|| gw.getType() == GatewayUtil.Type1
					|| gw.getType() == GatewayUtil.Type2
					|| gw.getType() == GatewayUtil.Type3
					|| gw.getType() == GatewayUtil.Type6
					|| gw.getType() == GatewayUtil.Type8
					|| gw.getType() == GatewayUtil.Type11
					|| gw.getType() == GatewayUtil.Type12
					|| gw.getType() == GatewayUtil.Type13
					|| gw.getType() == GatewayUtil.Type16
					||gw.getType() == GatewayUtil.Type41
					||gw.getType() == GatewayUtil.Type42
					||gw.getType() == GatewayUtil.Type43
					||gw.getType() == GatewayUtil.Type46)
			{
				list.add( gw);
			}
		}
		return list;
	}

	public List<Gateway> getGatewayList()
	{
		// This is the live list, not a copy.
		return gatewayList;
	}

	public void setCurrentGateway(Gateway currentGateway)
	{
		this.currentGateway = currentGateway;
	}

	public void setGatewayList(List<Gateway> gatewayList)
	{
		this.gatewayList = gatewayList;
	}

	/**
	 * A gateway whose WiFiDev MAC matches an incoming device is kept and gets the new WiFiDev; an
	 * unmatched device gets a new Gateway. Old gateways missing from devices, or with no WiFiDev,
	 * are dropped. The result is sorted by type ascending, and Collections.sort is stable, so
	 * equal types keep device order.
	 */
	public void setGatewayWiFiDevList(List<WiFiDev> devices)
	{
		boolean isMark;

		List<Gateway> gwList = new ArrayList<Gateway>();

		for (WiFiDev dev : devices)
		{
			isMark = false;

			for (Gateway device : gatewayList)
			{
				if (device.getDev() != null && device.getDev().getMacAddress().equals( dev.getMacAddress()))
				{
					device.setDev( dev);

					gwList.add( device);

					isMark = true;

					break;
				}
			}

			if ( !isMark)
			{
				Gateway device = new Gateway();

				device.setDev( dev);

				gwList.add( device);
			}
		}

		Collections.sort( gwList, new Comparator<Gateway>()
		{
			@Override
			public int compare(Gateway left, Gateway right)
			{
				Integer leftType = new Integer( left.getType());

				Integer rightType = new Integer( right.getType());

				return leftType.compareTo( rightType);
			}
		});

		gatewayList = gwList;
	}
}
