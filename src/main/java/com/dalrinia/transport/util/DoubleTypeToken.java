/*
 * Gson TypeToken that captures Double as its generic type for deserialization.
 */
package com.dalrinia.transport.util;

import com.google.gson.reflect.TypeToken;

public final class DoubleTypeToken extends TypeToken<Double> {


}
