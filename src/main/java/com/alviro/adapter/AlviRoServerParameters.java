/*
 * Filled from the mediation server parameter named SiteToken and used as the SDK site token.
 */
package com.alviro.adapter;

import com.google.ads.mediation.MediationServerParameters;

/**
 * Server parameters for AlviRo.
 */
public class AlviRoServerParameters extends MediationServerParameters {

	@Parameter(name = "SiteToken")
	public String pubId;

}
