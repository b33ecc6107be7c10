/*
 * Marks a unit request as one for a full screen ad, and adds no members.
 */
package com.velvovik.mediation.core

interface MediationScreenAdRequest : MediationAdUnitRequest
