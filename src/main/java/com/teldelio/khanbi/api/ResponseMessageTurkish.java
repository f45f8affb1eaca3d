/*
 * Gives Turkish texts for server response codes with one switch. It covers the same codes as the
 * English class, case for case. ServerResponse picks this class when the selected language code is
 * 100.
 */
package com.teldelio.khanbi.api;

public class ResponseMessageTurkish extends ResponseMessage {

	@Override
	public String getMessage(int pResponseCode) {
		// Same code set as the English switch, so adding or removing a code here needs the
		// matching change there to keep both languages in step.
		switch (pResponseCode) {
        case 0:
            return "İşlem Başarılı";
        case 1:
            return "Lütfen Klasör Adı Yazınız";
        case 2:
            return "İşlem yapmak istediğiniz takımda Yetkiniz Yok";
        case 3:
            return "Bu Klasor Zaten Mevcut";
        case 4:
            return "Eski Parola Boş Olamaz";
        case 5:
            return "Yeni Parola Boş Olamaz";
        case 6:
            return "Yeni Parolayı Doğrulayın";
        case 7:
            return "Parolalar Uyuşmuyor";
        case 8:
            return "Mevcut Parolanız Hatalı";
        case 9:
            return "Resim İçeriği Boş Olamaz";
        case 10:
            return "Klasör Mevcut Değil";
        case 11:
            return "Dosya Adı Boş Olamaz";
        case 12:
            return "Dosya Mevcut Değil";
        case 13:
            return "Yeni Klasor Adı Boş Olamaz";
        case 14:
            return "Yeni Dosya Adı Boş Olamaz";
        case 15:
            return "İsimde Dosya Zaten Mevcut";
        case 16:
            return "Klasörünüzün bulunduğu klasör ile taşımak istediğiniz klasör  aynı olamaz. Taşıma yapmak için farklı bir klasör  alanı seçmelisiniz.";
        case 17:
            return "Dosyanızın bulunduğu klasör  ile taşımak istediğiniz klasör  aynı olamaz. Taşıma yapmak için farklı bir klasör alanı  seçmelisiniz.";
        case 18:
            return "Kullanıcı Boş Olamaz";
        case 19:
            return "Kullanıcı mevcut değil";
        case 20:
            return "İşlem yapmak istediğiniz Takımı seçiniz.";
        case 21:
            return "Lütfen mail paylaşım linki son kullanma tarihi giriniz.";
        case 22:
            return "Lütfen sayısal format kullanınız.";
        case 23:
            return "Lütfen email adresi giriniz.";
        case 24:
            return "Lütfen en az bir tane email adresi yazınız.";
        case 25:
            return "Email adres formatı doğru değil.";
        case 26:
            return "GUID değeri boş olamaz";
        case 27:
            return "Bu takım klasörü sadece oluşturan kullanıcı tarafından silinebilir.";
        case 28:
            return "Bu takım klasörünü sadece oluşturan kullanıcı yeniden isimlendirebilir.";
        case 29:
            return "Kullanıcı takımda mevcut.";
        case 30:
            return "Sadece takım yöneticisi yeni bir kullanıcı ekleyebilir.";
        case 31:
            return "Lütfen takıma eklemek istediğiniz kullanıcıyı seçiniz.";
        case 32:
            return "Takım yöneticisi silinemez.";
        case 33:
            return "Kullanıcıyı sadece takım yöneticisi silebilir.";
        case 34:
            return "Takıma dosya yükleme izniniz yok.";
        case 35:
            return "Dosya yükleme izniniz yok.";
        case 36:
            return "Yüklenecek dosya bulunamadı";
        case 37:
            return "Dosya yüklemek için yeterli alanınız yok";
        case 38:
            return "Bu dosya için ön izleme mevcut değil.";
        case 100:
            return "İşlem Sırasında Hata Oluştu";
        case 101:
            return "Sistem Hatası";
        case 102:
            return "Yetkisiz Bir Bilgisayardan Erişim";
        case 401:
            return "Yetkisiz işlem";
        // The fallback text is English even here, so unknown codes and -1 show English to Turkish
        // users.
        default:
            return "Unknown Error";
		}
	}

}
