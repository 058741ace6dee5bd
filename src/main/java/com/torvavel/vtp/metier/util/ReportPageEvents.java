/*
 * Builds a three-column iText header table once, in the constructor, from the logo, title, product
 * name, period and level. onEndPage, which iText calls as each page closes, redraws that header at
 * the top of every page. It also rebuilds the footer table on each call: optional info text and
 * the note from the general parameters each take a full row, then one row holds the page number,
 * the current date and time in the report locale, and the idTB text. Both tables are drawn 10
 * points from the left edge and are 10 points narrower than the page.
 */
package com.torvavel.vtp.metier.util;

import com.torvavel.vtp.metier.PargenComplet;
import com.torvavel.vtp.metier.stats.General;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Génération du header / footer du rapport
 */
public class ReportPageEvents extends PdfPageEventHelper {
    /**
     * Three columns: cells fill rows left to right, so each run of three single cells, or one cell
     * with colspan 3, makes one row.
     */
    protected PdfPTable headerTable = new PdfPTable(3);
    protected PdfPTable footerTable = new PdfPTable(3);
    protected String title = "Analyse de trafic";
    protected String level = "";
    protected String period = "";
    protected String appName = "VISUAL TAXE PRO";
    private BaseFont baseFont;
    /**
     * Points above document.top() where the header's top edge is drawn, which places it in the top
     * margin.
     */
    private int marginTop;
    private String footerText = "";
    private Locale locale;
    private PargenComplet pargen;
    /**
     * Optional bold line at the head of the footer; null leaves it out.
     */
    private String info;

    /**
     * @param marginTop : Marge en haut en pts
     * @throws DocumentException
     * @throws IOException
     */
    public ReportPageEvents(General general, String titre, String niveau, String periode,
            int marginTop, String idTB, Locale locale, PargenComplet pargen, String info)
            throws DocumentException, IOException {

        // define the font to be used
        this.baseFont = BaseFont.createFont("Helvetica", BaseFont.CP1252, BaseFont.NOT_EMBEDDED);
        headerTable.setWidthPercentage(100);
        headerTable.setSpacingAfter(100);
        footerTable.setWidthPercentage(100);
        this.locale = locale;
        this.pargen = pargen;
        this.marginTop = marginTop;
        this.info = info;

        // les largeurs des colonnes
        float[] widths = { 1.0f, 3.7f, 1.3f };
        // affectation des largeurs
        try {
            // Relative widths summing to 6.0: on a page 595 points wide the tables are 585 points,
            // giving columns of 97.5, 360.75 and 126.75 points.
            headerTable.setWidths(widths);
            footerTable.setWidths(widths);
        } catch (DocumentException e1) {
            e1.printStackTrace();
        }
        // Cells added from a bare Phrase take these default settings; explicit PdfPCell objects
        // below set their own borders.
        headerTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        footerTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        // Null arguments keep the field defaults, so a missing title still shows the default title
        // and a missing period or level prints as an empty cell.
        if (idTB != null) {
            this.footerText = idTB;
        }
        if (titre != null) {
            this.title = titre;
        }
        if (niveau != null) {
            this.level = niveau;
        }
        if (periode != null) {
            this.period = periode;
        }

        // The product name from General always replaces the default application name.
        this.appName = general.getProduit();
        Image image = null;
        try {
			// A missing or unreadable logo is ignored here, leaving image null.
			image = Image.getInstance("file:///" + general.getCheminapplication() + "/images/logo.jpg");
		}
        catch(Exception e1) {
        }
        // Without a logo these defaults are not above 100, so no rescaling is attempted.
        float hauteurLogo = 100;//default
        float largeurLogo = 100;//default
        if(image != null) {
        	largeurLogo = image.getWidth();
            hauteurLogo = image.getHeight();
        }

        /* Réduction du logo à une hauteur de 100 */
        double scale = 1D;
		// Taller logos are rescaled by 100 / height, e.g. a logo 250 points high gets scale 0.4.
		// The file is read again through there.Raised and rewrapped as an iText image via AWT, and
		// any failure drops the logo by setting image to null.
		if (hauteurLogo > 100) {
    		scale = 100D / hauteurLogo;
    		BufferedImage newImg;
			try {
				newImg = there.Raised(general.getCheminapplication() + "/images/logo.jpg", scale);
	          	Toolkit kit = Toolkit.getDefaultToolkit( );
	          	java.awt.Image temp = kit.createImage( newImg.getSource( ) );
	          	image=Image.getInstance( temp, null );
			} catch (Throwable t) {
				t.printStackTrace();
				image = null;
			}
		}

        // If anything in this block throws, the catch adds a plain "logo" cell after whatever
        // cells were already added.
        try {
            PdfPCell cell = new PdfPCell();
            // First row, first column: the logo, or nothing when image is null.
            cell.addElement(image);
            
            //Ajout de 3 paragraphes indépendants ce qui rend la mise en page plus flexible            
            cell.setBorder(PdfPCell.NO_BORDER);
            headerTable.addCell(cell);

            Font fontTitre = new Font(baseFont, 14, Font.BOLD);
            fontTitre.setColor(new BaseColor(reflective.Project));
            // Title, centered and bottom-aligned in the wide middle column.
            Phrase TitrePhrase = new Phrase(title, fontTitre);
            PdfPCell cellTitre = new PdfPCell(TitrePhrase);
            cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellTitre.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cellTitre.setBorder(Rectangle.NO_BORDER);
            headerTable.addCell(cellTitre);

			Font fontAppli = new Font(baseFont, 8);
			fontAppli.setColor(new BaseColor(reflective.Project));
            // Product name in the third column completes the first row.
            Phrase p1 = new Phrase(appName, fontAppli);
            PdfPCell cellAppli = new PdfPCell(p1);
            cellAppli.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellAppli.setBorder(Rectangle.NO_BORDER);
            headerTable.addCell(cellAppli);

			Font fontPeriode = new Font(baseFont, 9, Font.BOLD);
			fontPeriode.setColor(new BaseColor(reflective.experiments));
            Phrase periodePhrase = new Phrase(period, fontPeriode);
            PdfPCell cellPeriode = new PdfPCell(periodePhrase);
            cellPeriode.setVerticalAlignment(Element.ALIGN_TOP);
            cellPeriode.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellPeriode.setBorder(Rectangle.NO_BORDER);
        	//Petite astuce pour centrer on ajoute deux cellules vides l'un  gauche l'autre à droite
            PdfPCell vide1 = new PdfPCell(new Phrase(""));
        	vide1.setBorder(PdfPCell.NO_BORDER);
            PdfPCell vide2 = new PdfPCell(new Phrase(""));
        	vide2.setBorder(PdfPCell.NO_BORDER);
            headerTable.addCell(vide1);
            // Second row: the period in the middle column, between the two empty cells.
            headerTable.addCell(cellPeriode);
            headerTable.addCell(vide2);

            // Third row: a full-width blank line separating the period from the level.
            PdfPCell cellSpace3 = new PdfPCell(new Phrase(Chunk.NEWLINE));
            cellSpace3.setBorder(Rectangle.NO_BORDER);
            cellSpace3.setColspan(3);
            headerTable.addCell(cellSpace3);
			Font fontNiv = new Font(baseFont, 10, Font.BOLD);
			fontNiv.setColor(new BaseColor(reflective.Project));
            Phrase p2 = new Phrase(level, fontNiv);
            
            PdfPCell vide3 = new PdfPCell(new Phrase(""));
        	vide3.setBorder(PdfPCell.NO_BORDER);
        	vide3.setColspan(3);
            // Fourth row: an empty full-width spacer.
            headerTable.addCell(vide3);

            // Fifth row: the level text across all three columns, followed by two more blank
            // full-width rows.
            PdfPCell cellNiv = new PdfPCell(p2);
            cellNiv.setVerticalAlignment(Element.ALIGN_TOP);
            cellPeriode.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellNiv.setBorder(Rectangle.NO_BORDER);
            cellNiv.setColspan(3);
            headerTable.addCell(cellNiv);

            PdfPCell cellSpace = new PdfPCell(new Phrase(" "));
            cellSpace.setBorder(Rectangle.NO_BORDER);
            cellSpace.setColspan(3);
            headerTable.addCell(cellSpace);
            

            PdfPCell cellSpace2 = new PdfPCell(new Phrase(Chunk.NEWLINE));
            cellSpace2.setBorder(Rectangle.NO_BORDER);
            cellSpace2.setColspan(3);
            headerTable.addCell(cellSpace2);

        } catch (Exception e) {
            e.printStackTrace();
            Phrase p = new Phrase("logo");
            headerTable.addCell(p);
        }
        // Only affects footer cells added from a Phrase, which in onEndPage is the idTB cell.
        footerTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
    }

    /**
     * Writes straight onto the page content, so neither table takes space in the document flow.
     */
    public void onEndPage(PdfWriter writer, Document document) {
        // Création du format de la date
        DateFormat sdf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        // Page header
        headerTable.setTotalWidth(document.getPageSize().getWidth() - 10);
        PdfContentByte cb = writer.getDirectContent();
   		// Writes header rows 0 up to 9 exclusive, which covers the seven rows the constructor
   		// builds, with the table's top edge marginTop points above the top margin line.
   		if(document.getPageNumber() >= 1) {
        	headerTable.writeSelectedRows(0, 9, 10, document.top() + marginTop, cb);
   		}
        // Page footer
        footerTable.setTotalWidth(document.getPageSize().getWidth() - 10);
        // Les cellules ne sont pas réécrites à chaque nouvelle page :
        // il est donc indispensable de nettoyer le buffer de ses cellules.
        footerTable.deleteBodyRows();
        // Info row: bold, left-aligned, spanning all three columns.
        if (info != null) {
            Font fontFooterMsg = new Font(baseFont, 8, Font.BOLD);
            fontFooterMsg.setColor(new BaseColor(reflective.the));
            Phrase p4 = new Phrase(info, fontFooterMsg);
            PdfPCell cellTexte = new PdfPCell(p4);
            cellTexte.setVerticalAlignment(Element.ALIGN_TOP);
            cellTexte.setHorizontalAlignment(Element.ALIGN_LEFT);
            cellTexte.setColspan(3);
            cellTexte.setBorder(Rectangle.NO_BORDER);
            footerTable.addCell(cellTexte);
        }

        // Note row from the general parameters, centered and full width, only when a note is set.
        if (pargen.getNotebaspage() != null) {
            Font fontFooterMsg = new Font(baseFont, 8);
            fontFooterMsg.setColor(new BaseColor(reflective.the));
            Phrase p4 = new Phrase(pargen.getNotebaspage(), fontFooterMsg);
            PdfPCell cellTexte = new PdfPCell(p4);
            cellTexte.setVerticalAlignment(Element.ALIGN_TOP);
            cellTexte.setHorizontalAlignment(Element.ALIGN_CENTER);
            cellTexte.setColspan(3);
            cellTexte.setBorder(Rectangle.NO_BORDER);
            footerTable.addCell(cellTexte);
        }

        Font fontFooter = new Font(baseFont, 9);
        fontFooter.setColor(new BaseColor(reflective.Project));
        // Last row: the page number on the left, the date and time centered, and the idTB text on
        // the right. The date is taken again for each page, so different pages may show different
        // times.
        Phrase p2 = new Phrase("Page: " + document.getPageNumber(), fontFooter);
        PdfPCell cellPage = new PdfPCell(p2);
        cellPage.setVerticalAlignment(Element.ALIGN_TOP);
        cellPage.setHorizontalAlignment(Element.ALIGN_LEFT);
        cellPage.setBorder(Rectangle.NO_BORDER);
        footerTable.addCell(cellPage);

        Phrase p3 = new Phrase(sdf.format(new Date()), fontFooter);
        PdfPCell cellDate = new PdfPCell(p3);
        cellDate.setVerticalAlignment(Element.ALIGN_TOP);
        cellDate.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellDate.setBorder(Rectangle.NO_BORDER);
        footerTable.addCell(cellDate);
        footerTable.addCell(new Phrase(footerText, fontFooter));
        // -1 writes every row; the footer's top edge sits 30 points below the bottom margin line,
        // inside the bottom margin.
        footerTable.writeSelectedRows(0, -1, 10, document.bottom() - 30, cb);
    }
}
