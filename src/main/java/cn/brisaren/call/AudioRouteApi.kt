package cn.brisaren.call

internal enum class AudioRouteApi { COMMUNICATION_DEVICE, LEGACY_SPEAKERPHONE }
