/*
 * Reads the first general parameter row, as Pargen or PargenComplet.
 */
package com.torvavel.vtp.metier.service;

import com.torvavel.vtp.metier.Pargen;
import com.torvavel.vtp.metier.PargenComplet;

/**
 * Parametrage general.
 */
public interface IPargenService {

    Pargen getFirstPargen();

    PargenComplet getFirstPargenComplet();
}
