package com.brarofen.gameadsdk.push;

final class PushPayload {
}
