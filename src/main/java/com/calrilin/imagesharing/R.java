package com.calrilin.imagesharing;

public final class R
{
}
