/*
 * Suspends to ask the API client for pair status using the session's base and id plus the key, and
 * returns the client's pair unchanged.
 */
package com.synolio.smsgateway

import com.synolio.smsgateway.api.ApiClient
import com.synolio.smsgateway.api.PairStatus

internal suspend fun pairStatusRequest(api: ApiClient, session: PairingSession, key: String): Pair<PairStatus?, String?> =
    api.pairStatus(session.base, session.id, key)
