package com.sytetix.protocol.vap.datamodel;

import java.util.List;

/**
 * The EHR links the configuration offers for patients.
 */
public class EhrInterApp
{
	private List<EhrPatientLink> interapp;

	public List<EhrPatientLink> getInterapp()	{	return interapp;	}
}
