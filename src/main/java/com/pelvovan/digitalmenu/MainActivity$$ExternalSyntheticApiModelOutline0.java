package com.pelvovan.digitalmenu;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {}
