/*
 * Lists the three model types that model information reports through
 * HeadphoneServiceManager.modelType.
 */
package com.dalratix.sc.core.headphone

enum class ModelType {
    Separate,
    Overhead,
    Neckband
}
